/*
 * Wraps a Player built from a stream so it can be released, freeing the device player, and rebuilt
 * on the next realize, prefetch or start. release records the inner state and whether a listener
 * was attached; realize recreates the player and reattaches the wrapper. Events are forwarded to
 * one user listener with the wrapper as source. MediaHelper is told before an unrealized player is
 * realized and on close. Calls needing the inner player do nothing, or return 0 or null, while it
 * is null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerWrapper implements Player, PlayerListener
{
    public Player player;
    public boolean released = false;
    public InputStream stream = null;
    public int savedState;
    public String locator = null;
    public String mimeType = null;
    public PlayerListener userListener = null;
    public PlayerListener savedListener = null;

    public MediaPlayerWrapper(Player trackPlayer, InputStream inputStream, String inputMimeType)
    {
        player = trackPlayer;
        stream = inputStream;
        mimeType = inputMimeType;
    }

    /**
     * Only one user listener is kept; the wrapper registers itself so playerUpdate can substitute
     * itself as the event source. With no inner player the listener is not stored.
     */
    public final void addPlayerListener(PlayerListener listener)
    {
        if (player != null)
        {
            userListener = listener;
            player.addPlayerListener(this);
        }
    }

    public final void release()
    {
        if (player != null)
        {
            savedState = player.getState();
            player.removePlayerListener(this);
            // A failing stop is ignored so the player is still closed and the wrapper marked
            // released.
            try
            {
                player.stop();
            } catch (Exception ex)
            {
            }
            player.close();
            player = null;
            released = true;
            // Keeps a non-null marker when a listener was attached, so realize knows to reattach
            // the wrapper to the rebuilt player.
            savedListener = userListener;
        }
    }

    public final void close()
    {
        if (player != null)
        {
            stream = null;
            player.close();
            player = null;
        }
        // With both listeners cleared, a later rebuild reattaches nothing and no event reaches the
        // old listener.
        userListener = null;
        savedListener = null;
        MediaHelper.playerClosed(this);
    }

    public final void deallocate()
    {
        if (player != null)
        {
            player.deallocate();
        }
    }

    public final String getContentType()
    {
        if (player != null)
        {
            return player.getContentType();
        }
        return null;
    }

    public final long getDuration()
    {
        if (player != null)
        {
            return player.getDuration();
        }
        return 0L;
    }

    public final long getMediaTime()
    {
        if (player != null)
        {
            return player.getMediaTime();
        }
        return 0L;
    }

    public final int getState()
    {
        // After release this reports the state captured then, such as Player.STARTED, though no
        // device player exists; with no player and no release it returns 0, which equals
        // Player.CLOSED.
        if (released)
        {
            return savedState;
        }

        if (player != null)
        {
            return player.getState();
        }
        return 0;
    }

    public final void prefetch() throws MediaException
    {
        realize();
        if (player != null)
        {
            player.prefetch();
        }
    }

    public final void realize() throws MediaException
    {
        // Rebuilds from the stream first, and from the locator only when no stream is kept; an
        // IOException leaves player null so the steps below are skipped.
        if (released)
        {
            try
            {
                if (stream != null)
                {
                    player = Manager.createPlayer(stream, mimeType);
                } else
                {
                    if (locator != null)
                    {
                        player = Manager.createPlayer(locator);
                    }
                }
            } catch (IOException ex)
            {
            }
        }

        // Only an unrealized player is realized, and MediaHelper is told first.
        // released is cleared only in that case.
        if (player != null)
        {
            if (player.getState() == Player.UNREALIZED)
            {
                MediaHelper.playerRealizing(this);
                player.realize();
                released = false;
            }

            // userListener still holds the listener from before release, so the rebuilt player's
            // events reach it again.
            if (savedListener != null)
            {
                player.addPlayerListener(this);
                savedListener = null;
            }
        }
    }

    public final void removePlayerListener(PlayerListener listener)
    {
        if (player != null)
        {
            userListener = null;
            player.removePlayerListener(this);
        }
    }

    public final void setLoopCount(int count)
    {
        if (player != null)
        {
            player.setLoopCount(count);
        }
    }

    public final long setMediaTime(long time) throws MediaException
    {
        if (player != null)
        {
            return player.setMediaTime(time);
        }
        return 0L;
    }

    public final void start() throws MediaException
    {
        realize();
        if (player != null)
        {
            player.start();
        }
    }

    public final void stop() throws MediaException
    {
        if (player != null)
        {
            player.stop();
        }
    }

    public final Control getControl(String controlName)
    {
        if (player != null)
        {
            return ((Controllable) player).getControl(controlName);
        }
        return null;
    }

    public final Control[] getControls()
    {
        if (player != null)
        {
            return ((Controllable) player).getControls();
        }
        return null;
    }

    public final void playerUpdate(Player source, String event, Object data)
    {
        // Events from any player other than the current inner one are dropped, which also filters
        // late events from a closed player.
        if (source == player)
        {
            userListener.playerUpdate(this, event, data);
        }
    }
}
