// Stand-in for Forge's NetworkEvent: the context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor executor;
        private boolean handled;

        public Context(NetworkDirection direction, ServerPlayer sender, Executor executor) {
            this.direction = direction;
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

        public NetworkDirection getDirection() {
            return direction;
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean handled() {
            return handled;
        }
    }
}
