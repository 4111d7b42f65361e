// Stand-in for Minecraft 26.2's net.minecraft.client.input.CharacterEvent: only what the Alsazo mod and the host use.
package net.minecraft.client.input;

/** A typed character (one code point). */
public record CharacterEvent(int codepoint, int modifiers) {
    /** Not a control character, not § and not DEL. */
    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 167 && codepoint != 127;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
