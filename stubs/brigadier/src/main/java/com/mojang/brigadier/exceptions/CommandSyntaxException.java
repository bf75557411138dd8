// Stand-in for Brigadier's CommandSyntaxException: a typed line that does not fit the command tree.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
