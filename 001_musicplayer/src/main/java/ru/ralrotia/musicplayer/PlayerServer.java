package ru.ralrotia.musicplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Sessions are keyed by dimension and position. serial makes each restart's revision unique across
 * the server. All sessions are dropped when the server stops.
 */
@Mod.EventBusSubscriber(modid="maksplayer")public final class PlayerServer{public static final int RADIUS=100;static final Map<Key,Session>sessions=new HashMap<>();private static long serial;
/**
 * A worn radio's session sits under the wearer's RadioSource key. It is stopped, removed and its
 * transfers cancelled.
 */
static void removeWearable(Player player){Key key=new Key(player.m_9236_().m_46472_().m_135782_(),RadioSource.key(player));Session session=sessions.remove(key);if(session!=null)stop(session);if(player instanceof ServerPlayer serverPlayer)ServerTransfers.cancelAt(serverPlayer,key.pos());}
/**
 * Distance is measured from the block centre and compared squared: RADIUS 100 gives 10000.
 */
static boolean inRange(double x,double y,double z,BlockPos pos){double dx=x-pos.m_123341_()-.5,dy=y-pos.m_123342_()-.5,dz=z-pos.m_123343_()-.5;return dx*dx+dy*dy+dz*dz<=RADIUS*RADIUS;}
/**
 * Portable sessions measure distance to the carrier entity. With no carrier, no player can hear.
 */
static boolean audible(Session session,ServerPlayer player){if(player.m_284548_()!=session.level)return false;if(RadioSource.portable(session.pos)){var worn=RadioSource.carrier(session.level,session.pos);return worn!=null&&player.m_20280_(worn)<=RADIUS*RADIUS;}return inRange(player.m_20185_(),player.m_20186_(),player.m_20189_(),session.pos);}
/**
 * Accepted only for the sender's own portable key while wearing it, or for a loaded player block
 * whose centre lies within squared distance 64. Senders with m_5833_ set are ignored.
 */
public static void control(ServerPlayer player,PlayerNetwork.Control message){ServerLevel level=player.m_284548_();BlockPos pos=message.pos();boolean exists=RadioSource.portable(pos)?pos.equals(RadioSource.key(player))&&RadioSource.wearing(player):player.m_20275_(pos.m_123341_()+.5,pos.m_123342_()+.5,pos.m_123343_()+.5)<=64&&level.m_46805_(pos)&&level.m_8055_(pos).m_60713_(MaksPlayer.PLAYER.get());if(player.m_5833_()||!exists)return;Key key=new Key(level.m_46472_().m_135782_(),pos);Session session=sessions.get(key);
 // PLAY checks the playlist and index again here. If prepare refuses, any existing session keeps
 // playing. Otherwise the old session is stopped first, so its listeners get a stopped state.
 if(message.action()==PlayerNetwork.PLAY){if(message.playlist().isEmpty()||message.playlist().size()>128||message.index()<0||message.index()>=message.playlist().size()||message.playlist().stream().anyMatch(info->!info.valid()))return;PlayerNetwork.Control prepared=new PlayerNetwork.Control(pos,message.action(),message.playlist().stream().map(TrackInfo::canonical).toList(),message.index(),message.repeat());ServerTransfers.cancelAt(player,pos);if(!ServerTransfers.prepare(player,prepared))return;if(session!=null)stop(session);session=new Session(level,prepared);sessions.put(key,session);update(session,true);}
 else if(message.action()==PlayerNetwork.STOP){ServerTransfers.cancelAt(player,pos);if(session!=null){stop(session);sessions.remove(key);}}
 else if(message.action()==PlayerNetwork.SYNC){if(session!=null){PlayerNetwork.send(player,session.state());session.listeners.add(player.m_20148_());}else PlayerNetwork.send(player,new PlayerNetwork.State(level.m_46472_().m_135782_(),pos,false,null,0,0,true));}
 else if(session!=null){if(message.action()==PlayerNetwork.NEXT||message.action()==PlayerNetwork.PREVIOUS){session.index=Math.floorMod(session.index+(message.action()==PlayerNetwork.NEXT?1:-1),session.playlist.size());session.restart();update(session,true);}else if(message.action()==PlayerNetwork.REPEAT){session.repeat=message.repeat();update(session,true);}}}
/**
 * Sends a stopped state only to players currently listening, then empties the set.
 */
private static void stop(Session session){for(ServerPlayer player:session.level.m_7654_().m_6846_().m_11314_())if(session.listeners.contains(player.m_20148_()))PlayerNetwork.send(player,session.stopped());session.listeners.clear();}
/**
 * Audible players get the state when forced or newly audible. Players who were listening but are
 * no longer audible get a stopped state. The set is then rebuilt from the audible players.
 */
private static void update(Session session,boolean force){Set<UUID>next=new HashSet<>();for(ServerPlayer player:session.level.m_7654_().m_6846_().m_11314_()){boolean audible=audible(session,player);boolean listens=session.listeners.contains(player.m_20148_());if(audible){next.add(player.m_20148_());if(force||!listens)PlayerNetwork.send(player,session.state());}else if(listens)PlayerNetwork.send(player,session.stopped());}session.listeners.clear();session.listeners.addAll(next);}
/**
 * Runs every 10th server tick at END. A session ends when its source is gone, or when a non-stream
 * track finishes without repeat. Streams never advance. A wrap to the next track forces a state
 * resend.
 */
@SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;MinecraftServer server=ServerLifecycleHooks.getCurrentServer();if(server==null||server.m_129921_()%10!=0)return;for(var iterator=sessions.values().iterator();iterator.hasNext();){Session session=iterator.next();boolean active=RadioSource.portable(session.pos)?RadioSource.carrier(session.level,session.pos)!=null:session.level.m_46805_(session.pos)&&session.level.m_8055_(session.pos).m_60713_(MaksPlayer.PLAYER.get());if(!active){stop(session);iterator.remove();continue;}boolean advanced=false;if(!session.track().stream()&&session.elapsed()>=session.track().durationMs()){if(!session.repeat){stop(session);iterator.remove();continue;}session.index=(session.index+1)%session.playlist.size();session.restart();advanced=true;}update(session,advanced);}}
@SubscribeEvent public static void stopped(ServerStoppedEvent event){sessions.clear();}
static class Session{final ServerLevel level;final BlockPos pos;final List<TrackInfo>playlist;final Set<UUID>listeners=new HashSet<>();int index;boolean repeat;long started;long revision;
Session(ServerLevel level,PlayerNetwork.Control control){this.level=level;pos=control.pos().m_7949_();playlist=control.playlist().stream().map(TrackInfo::canonical).toList();index=control.index();repeat=control.repeat();restart();}
/**
 * Elapsed time comes from nanoTime in milliseconds, never negative. Each restart takes a fresh
 * revision.
 */
TrackInfo track(){return playlist.get(index);}void restart(){started=System.nanoTime();revision=++serial;}long elapsed(){return Math.max(0,(System.nanoTime()-started)/1_000_000L);}
/**
 * A stopped state keeps the revision of the session it ends.
 */
PlayerNetwork.State state(){return new PlayerNetwork.State(level.m_46472_().m_135782_(),pos,true,track(),elapsed(),revision,repeat);}PlayerNetwork.State stopped(){return new PlayerNetwork.State(level.m_46472_().m_135782_(),pos,false,null,0,revision,repeat);}}
record Key(net.minecraft.resources.ResourceLocation dimension,BlockPos pos){}}
