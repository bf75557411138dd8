// Stand-in for the 1.8.9 login network handler (intermediary class_1843): hello, success and disconnect; the
// hello joins the session server with the session's profile and token.
package net.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

public class class_1843 {
    public void method_8050(class_710 packet) {
        class_355 session = class_1600.method_2965().method_5568();
        try {
            class_1600.method_2965().method_6641().joinServer(session.method_6669(), session.method_6668(), packet.serverId);
        } catch (AuthenticationException e) {
            method_7456(new class_1989("Failed to log in: " + e.getMessage()));
        }
    }

    public void method_8049(class_2074 packet) {
    }

    public void method_7456(class_1982 reason) {
    }
}
