// Stand-in for the Raccoon Voice mod's call API (ru.ralrotia.raccoonvoice.api.VoiceCalls), which the
// phone reaches by reflection: the server links the two players of an accepted call and unlinks the
// caller when it ends; each client is told its partner (null when the call is over). Each is printed.
package ru.ralrotia.raccoonvoice.api;

import java.util.UUID;

public final class VoiceCalls {
    private VoiceCalls() {
    }

    public static void link(UUID caller, UUID callee) {
        System.out.println("[voice] link " + caller + " " + callee);
    }

    public static void unlink(UUID caller) {
        System.out.println("[voice] unlink " + caller);
    }

    public static void setClientPartner(UUID partner) {
        System.out.println("[voice] client partner " + partner);
    }
}
