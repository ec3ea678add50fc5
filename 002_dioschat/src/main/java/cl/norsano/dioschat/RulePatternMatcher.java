/*
 * Turns rule patterns with {variable} placeholders into anchored regular expressions, matches them
 * against text and returns the captured values. It also fills the same placeholders in replacement
 * templates. compile quotes the literal text and loosens its whitespace, variableRegex gives each
 * placeholder one capturing group, and match reads the groups back in placeholder order. Names are
 * lower-cased both ways, so {Texto} and {texto} are the same variable.
 */
package cl.norsano.dioschat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RulePatternMatcher {
    /**
     * Placeholder names may use only ASCII letters and underscores, so {x1} stays as literal text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z_]+)}");

    private RulePatternMatcher() {}

    /**
     * A blank pattern never matches. The whole input must match, ignoring case and surrounding
     * whitespace, and values are trimmed. For example, "{palabra} paga {numero}" against "Ana paga
     * 1,5" gives palabra=Ana and numero=1,5.
     */
    static Match match(String pattern, String input, RuleContext baseContext) {
        if (pattern == null || pattern.isBlank()) return Match.no();
        String source = input == null ? "" : input;
        Compiled compiled = compile(pattern, baseContext);
        Matcher matcher = compiled.pattern.matcher(source);
        if (!matcher.matches()) return Match.no();
        Map<String, String> captures = new LinkedHashMap<>();
        // Group i+1 belongs to the i-th placeholder, because each placeholder adds exactly one
        // capturing group and the literals add none.
        for (int i = 0; i < compiled.variables.size(); i++) {
            String value = matcher.group(i + 1);
            if (value != null) captures.put(compiled.variables.get(i), value.trim());
        }
        return new Match(true, captures);
    }

    /**
     * Each {name} becomes context.value of the lower-cased name, or "" with no context.
     * quoteReplacement keeps any $ or \ in a value literal.
     */
    static String replaceVariables(String template, RuleContext context) {
        if (template == null || template.isEmpty()) return "";
        Matcher matcher = VARIABLE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String variable = matcher.group(1).toLowerCase(Locale.ROOT);
            String value = context == null ? "" : context.value(variable);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static Compiled compile(String template, RuleContext context) {
        // DOTALL lets . span line breaks. The regex is rebuilt and compiled on every call, because
        // context values are inlined into it.
        StringBuilder regex = new StringBuilder("^\\s*");
        List<String> variables = new ArrayList<>();
        Matcher matcher = VARIABLE.matcher(template);
        int cursor = 0;
        while (matcher.find()) {
            appendLiteral(regex, template.substring(cursor, matcher.start()));
            String variable = matcher.group(1).toLowerCase(Locale.ROOT);
            regex.append(variableRegex(variable, context));
            variables.add(variable);
            cursor = matcher.end();
        }
        appendLiteral(regex, template.substring(cursor));
        regex.append("\\s*$");
        return new Compiled(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE
                | Pattern.UNICODE_CASE | Pattern.DOTALL), variables);
    }

    /**
     * Runs of non-whitespace are quoted, so regex symbols in a template match literally. Each
     * whitespace run becomes \s+, so "a  b" matches "a\tb" but not "ab".
     */
    private static void appendLiteral(StringBuilder regex, String literal) {
        if (literal == null || literal.isEmpty()) return;
        StringBuilder literalPart = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (Character.isWhitespace(c)) {
                if (literalPart.length() > 0) {
                    regex.append(Pattern.quote(literalPart.toString()));
                    literalPart.setLength(0);
                }
                while (i + 1 < literal.length() && Character.isWhitespace(literal.charAt(i + 1))) i++;
                regex.append("\\s+");
            } else {
                literalPart.append(c);
            }
        }
        if (literalPart.length() > 0) regex.append(Pattern.quote(literalPart.toString()));
    }

    /**
     * "usuario" yields an empty negative lookahead that never matches, so any pattern using it
     * fails. Names tied to the context match that context value literally when it is set, and
     * otherwise match any lazy text. Unknown names act like "texto".
     */
    private static String variableRegex(String variable, RuleContext context) {
        return switch (variable) {
            case "usuario" -> "((?!))";
            case "rango" -> contextualOrFallback(context == null ? "" : context.rank, ".+?");
            case "clan" -> contextualOrFallback(context == null ? "" : context.clan, ".+?");
            case "servidor" -> contextualOrFallback(context == null ? "" : context.server, ".+?");
            case "tipo_servidor" -> contextualOrFallback(context == null ? "" : context.serverType, ".+?");
            case "categoria" -> contextualOrFallback(context == null ? "" : context.category, ".+?");
            case "delimitador" -> contextualOrFallback(context == null ? "" : context.delimiter, "\\S+?");
            case "texto" -> "(.+?)";
            case "mensaje" -> "(.*)";
            case "entero" -> "([-+]?\\d+)";
            case "numero" -> "([-+]?\\d+(?:[.,]\\d+)?)";
            case "decimal" -> "([-+]?\\d+[.,]\\d+)";
            case "palabra" -> "(\\S+)";
            case "comando" -> "(/\\S+)";
            case "cualquiera" -> "(.*?)";
            // Matches 1 to 16 ASCII letters, digits or underscores.
            case "user" -> "([A-Za-z0-9_]{1,16})";
            default -> "(.+?)";
        };
    }

    /**
     * A clan of "A+B" yields "(\QA+B\E)", which matches only that text, ignoring case. A blank
     * value yields the fallback in a group.
     */
    private static String contextualOrFallback(String contextValue, String fallback) {
        return contextValue == null || contextValue.isBlank()
                ? "(" + fallback + ")"
                : "(" + Pattern.quote(contextValue) + ")";
    }

    /**
     * no() has empty captures, and a successful match keeps its captures in placeholder order.
     */
    record Match(boolean matched, Map<String, String> captures) {
        static Match no() { return new Match(false, Map.of()); }
    }

    private record Compiled(Pattern pattern, List<String> variables) {}
}
