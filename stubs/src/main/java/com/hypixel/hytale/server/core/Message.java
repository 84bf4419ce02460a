// Stand-in for the game server: a chat message.
package com.hypixel.hytale.server.core;

public class Message {
    private final String rawText;

    private Message(String rawText) {
        this.rawText = rawText;
    }

    public static Message raw(String text) { return new Message(text); }

    public String getRawText() { return rawText; }
}
