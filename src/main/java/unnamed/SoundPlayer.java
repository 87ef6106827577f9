/*
 * Plays one MIDI track at a time from resources named "/<track>s.mid", loaded through
 * resourceClass, which must be set first. Each call to play closes the players for other tracks,
 * loads and prefetches the requested one, sets its volume from settings[1] and starts it from the
 * beginning. A volume of 0 or less turns every request into silence.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
  /**
   * One slot per track number, so tracks run from 0 to 3.
   */
  private static Player[] players = new Player[4];
  /**
   * Track requested by the last play call; -1 after a muted request.
   */
  public static byte currentTrack = -2;
  private static byte volume = -1;
  public static Class resourceClass;
  /**
   * Makes the first play call close any players left over before it plays.
   */
  public static boolean needsInit = true;

  /**
   * Leaves the slot empty if the resource or player cannot be created; play then fails on realize
   * and prints the error.
   */
  private static void loadPlayer(byte track) {
    try {
      InputStream input = resourceClass.getResourceAsStream("/" + track + "s.mid");
      players[track] = Manager.createPlayer(input, "audio/midi");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Synchronized so that calls from several threads do not close and create players at the same
   * time.
   */
  public static synchronized void play(byte track) {
    System.out.println("SOUND " + track);

    try {
      // The same byte is used as the VolumeControl level.
      byte level = HangmanCanvas.instance.settings[1];
      if (level <= 0) {
        track = -1;
      }

      if (needsInit) {
        stopAll();
        needsInit = false;
      }

      boolean startNew = true;
      if (startNew) {
        // track 0 keeps playing if it is already loaded
        if (track == 0 && players[track] != null) {
          startNew = false;
        } else {
          for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
              players[i].close();
              players[i] = null;
            }
          }
        }

        if (track == -1) {
          startNew = false;
        }

        if (startNew) {
          if (players[track] == null) {
            loadPlayer(track);
            // realize and prefetch run only when the player is newly created, so the first play of
            // a track takes longest.
            players[track].realize();
            players[track].prefetch();
          }

          try {
            VolumeControl control = (VolumeControl)players[track].getControl("VolumeControl");
            volume = level;
            control.setLevel(volume);
          } catch (Exception e) {
          }

          currentTrack = track;

          try {
            // Rewinds so that a replay starts from the beginning.
            players[currentTrack].setMediaTime(0L);
          } catch (Exception e) {
            e.printStackTrace();
          }

          players[currentTrack].start();
        } else {
          currentTrack = track;
        }
      } else {
        currentTrack = -1;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Closes every player and clears its slot. A slot is also cleared when close throws, so the next
   * play creates a new player.
   */
  public static void stopAll() {
    if (players != null) {
      for (int i = 0; i < players.length; ++i) {
        try {
          if (players[i] != null) {
            players[i].close();
            players[i] = null;
          }
        } catch (Exception e) {
          players[i] = null;
        }
      }
    }
  }
}
