// Stand-in for the 1.8.9 login hello packet (intermediary class_710): the server id to join.
package net.minecraft;

public class class_710 {
    final String serverId;

    public class_710(String serverId) {
        this.serverId = serverId;
    }
}
