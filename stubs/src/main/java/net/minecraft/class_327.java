// Stand-in for Minecraft's TextRenderer (intermediary class_327), not Minecraft's code: screens only
// hand it on to the draw calls.
package net.minecraft;

public final class class_327 {
}
