// Stand-in for Forge's NetworkEvent: the context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Executor executor;

        public Context(NetworkDirection direction, ServerPlayer sender, Executor executor) {
            this.sender = sender;
            this.executor = executor;
        }

        /** Runs the work on the receiving side's main thread, after this message. */
        public void enqueueWork(Runnable work) {
            executor.execute(work);
        }

        /** The player who sent a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** The stand-in handles every message it decodes; nothing reads this mark. */
        public void setPacketHandled(boolean handled) {
        }
    }
}
