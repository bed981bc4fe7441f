package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Creates the game's players, each wrapped in a MediaPlayerWrapper, and keeps at most one of them
 * realized: when a wrapper is about to realize, the one realized before it is released, and it is
 * rebuilt from its stream if it is realized again.
 */
public final class MediaHelper
{
    private static MediaPlayerWrapper realized = null;

    public static final Player createPlayer(InputStream stream, String mimeType) throws IOException, MediaException
    {
        return new MediaPlayerWrapper(Manager.createPlayer(stream, mimeType), stream, mimeType);
    }

    public static final void playerRealizing(MediaPlayerWrapper wrapper)
    {
        if (realized != null && realized != wrapper)
        {
            realized.release();
        }
        realized = wrapper;
    }

    public static final void playerClosed(MediaPlayerWrapper wrapper)
    {
        if (realized == wrapper)
        {
            realized = null;
        }
    }
}
