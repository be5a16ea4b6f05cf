/*
 * Shared static services: MIDI playback through one Player, a blocking on-screen error display,
 * numeric and string helpers, text wrapping and resource loading. Sound state lives in the static
 * fields iSoundID, bLoop, iVolume and player. startSound reuses a running player for the same id,
 * otherwise it loads that entry from /sound.dat, and stopSound releases the player so the next
 * start loads again. logError wraps its message with wrapText and then loops over frames until a
 * key is pressed. openStream and readResourceBytes route their failures through logError.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameUtils 
{
	/**
	 * Does nothing while no player exists. The chosen volume is stored, then multiplied by 33 for
	 * VolumeControl, whose range is 0 to 100, so 2 gives 66 and 3 gives 99.
	 */
	private static void setVolume(int volume)
	{
		if (player == null)
		{
			return;
		}
		
		iVolume = volume;
		VolumeControl vc = null;
		// MicroEmulator's MIDI player answers getControls with null rather than an empty array.
		Control[] cons = ((Controllable) player).getControls();
		for (int i = 0; cons != null && i < cons.length; i++) 
		{
			// If several controls match, the last VolumeControl found is used.
			if (cons[i] instanceof VolumeControl) 
			{
				vc = (VolumeControl) cons[i];
			}
		}
		
		if (vc != null) 
		{
			int level = volume * 33;
			vc.setLevel(level);
		}
	}
	
	private static final int[] volumeCurve = new int[] {
	        0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240,
	        247, 252, 255, 256
	        };
		
		public static void resume() 
		{
			startSound(iSoundID, bLoop, iVolume);
		}
		
		public static void playSound(int soundId, boolean loop)
		{
			startSound(soundId, loop, iVolume);
		}
		
		private static void startSound(int soundId, boolean loop, int volume)
		{
			// While iLastStatus is 1, every request plays sound 0 instead.
			if (iLastStatus == 1)
			{
				soundId = 0;
			}
			
			try
			{
				// If the same sound is already playing, only its volume is updated and it is not
				// restarted.
				if (iSoundID == soundId && player != null && player.getState() == Player.STARTED)
				{
					setVolume(volume);
					return;
				}
				
				if (iSoundID != soundId) 
				{
					// A different id releases the current player, which leaves player null so the
					// new entry is loaded below.
					stopSound();
				}
				
				iSoundID = soundId;
				bLoop = loop;			
				
				if (player == null) 
				{
					int _soundID = iSoundID;
					try
					{
						// sound.dat: entry count, offset table, then the MIDI data
						DataInputStream dis = null;
						dis = openStream("/sound.dat");
						// File layout: an int count, then that many int offsets, then the sound
						// data. The size of each entry is the next offset minus its own offset;
						// the last entry runs to the end of the file.
						int soundCount = dis.readInt();
						// Only differences between offsets are used, and entries are skipped in
						// order from just after the table. For offsets [8, 100, 250], entry 0 is
						// 92 bytes, entry 1 is 150 bytes, and the last entry is whatever remains
						// in the stream.
						int[] _addrs = new int[soundCount];
						for (int i = 0; i < _addrs.length; i++) 
						{
							_addrs[i] = dis.readInt();
						}
						
						for (int i = 0; i < _addrs.length; i++) 
						{
							int size = i + 1 < _addrs.length ? _addrs[i + 1] - _addrs[i] : dis.available();
							// Entries before the wanted id are skipped, and the loop stops after
							// building a player for the first entry at or past it.
							if (i < _soundID)
							{	
								dis.skipBytes(size);
							}
							else
							{
								byte[] data = new byte[size];
								dis.readFully(data);
								
								InputStream is = new ByteArrayInputStream(data);
								player = Manager.createPlayer(is, "audio/midi");
								is.close();
								player.realize();
								player.prefetch();
								dis.close();

								break;
							}											
						}
					}
					catch (MediaException e) 
					{
						logError("Tools.loadSound() error. soundID = " + _soundID, e);
					}
					catch (IOException e) 
					{
						logError("Tools.loadSound() error. soundID = " + _soundID, e);
					}
				}
					
				// A sound that failed to load was reported above and is not played.
				if (player == null)
				{
					return;
				}
				
				setVolume(volume);
	
				if (player.getState() == Player.STARTED) 
				{
					player.stop();
				}
				
				if (loop) 
				{
					// A loop count of -1 repeats without end, and 1 plays once.
					player.setLoopCount(-1);
				} 
				else 
				{
					player.setLoopCount(1);
				}
					
				player.start();
			} 
			catch (MediaException e) 
			{
				logError("Tools.playSound() error. soundID = " + soundId, e);
			}
		}
		
		public static void stopSound()
		{
			if (player == null) 
			{
				return;
			}
			
			if (player.getState() == Player.STARTED) 
			{
				try 
				{
					player.stop();
				}
				catch (MediaException e) 
				{
					logError("Tools.stopSound() error.", e);
				}
			}
			
			// Resources are freed and the player is closed and set to null, so the next startSound
			// has to load the sound again.
			if (player.getState() == Player.PREFETCHED) 
			{
				player.deallocate();
			}
			
			player.close();
			player = null;
		}
		
		/**
		 * \u5728\u5c4f\u5e55\u4e0a\u663e\u793a\u8c03\u8bd5\u4fe1\u606f
		 */
		public static void logError(String message) 
		{
			logError(message, null);
		}

		/**
		 * The parts are joined with '|' so that wrapText puts each on its own line. This call
		 * blocks the calling thread, redrawing frames until key code 4096 is pressed.
		 */
		public static void logError(String message, Throwable t) 
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("[error]|");
			buffer.append(message);
			if (t != null) 
			{
				buffer.append("|[exception]|");
				buffer.append(t);
				buffer.append("|[message]|");
				buffer.append(t.getMessage());
				t.printStackTrace();
			}

			int maxWidth = GameCanvas.getScreenWidth() - 15;
			String[] messages = wrapText(buffer.toString(), '|', maxWidth);

			for (int i = 0; i < messages.length; i++) 
			{
				System.out.println(messages[i]);
			}

			boolean bLoop = true;
			while (bLoop) 
			{
				GameCanvas.updateFrame();
				TranslatedGraphics g = GameCanvas.getUi();

				if (GameCanvas.isKeyPressed(4096)) 
				{
					bLoop = false;
				}

				g.fillScreen(0x000000);
				drawMessages(g, messages);

				GameCanvas.finishFrame();
				GameCanvas.repaintCanvas();
			}
		}

		private static void drawMessages(TranslatedGraphics g, String[] messages) 
		{
			g.setColor(0xFFFFFF);

			for (int i = 0; i < messages.length; i++) 
			{
				// Lines are spaced by the font's line height plus 3 pixels, starting at (5, 5).
				g.drawString(messages[i], 5, 5 + i
						* (g.getFont().getLineHeight() + 3), Graphics.TOP
						| Graphics.LEFT);
			}

			g.drawString("\u8fd4\u56de", 5, GameCanvas.getScreenHeight() - 5,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		
		
		//\u7528\u6709\u900f\u660e\u5ea6\u586b\u5145v
		public static void fillAlpha(int[] v, int percent, int col)
		{
			// Percent is capped at 100, and 1 or less becomes fully transparent. 50 gives 50 * 255
			// / 100 = 127 as the alpha byte, which is OR-ed into col.
			percent = (percent >= 100 ? 100 : percent);	
			percent = (percent <= 1) ? 0 : percent;
			
			int a = (percent * 255 / 100) & 0xff;
			int argb = col | (a << 24);
		        	
			fillArray(v, argb);
		}
		
		//\u5411\u8fde\u7eed\u7684\u5185\u5b58\u586b\u5145\u6570\u636e
		public static void fillArray(int[] v, int k)
		{
			for (int i = 0; i < v.length; i++)
			{
				v[i] = k;
			}
		}
		
		/**
		 * Throws if min exceeds max; otherwise returns val limited to [min, max].
		 */
		public static int clamp(int val, int min, int max) 
		{
			if (min > max)
			{
				throw new IllegalArgumentException();
			}

	        if (val > max)
	        { 
	        	val = max;
	        }
	        else if (val < min)
	        {
	        	val = min;
	        }

	        return val;
		}
	
		/**
		 * Applies a single shift of max + 1, so with max 9 the value 12 becomes 2 and -3 becomes
		 * 7. The result is in [0, max] only when val lies within one period outside that range.
		 */
		public static int wrap(int val, int min, int max)
		{
			if (max < 0) 
			{
				throw new IllegalArgumentException();
			}
			
			if (val > max)
			{ 
				val = val - (max + 1);
			}
			else if (val < 0)
			{
				val = val + (max + 1);
			}
	
			return val;
		}
	
		/**
		 * Both bounds are inclusive, so randomInt(1, 6) returns 1 to 6.
		 */
		public static int randomInt(int left, int right)
		{
			if (right < left) 
			{
				throw new IllegalArgumentException();
			}
			
			int r = Math.abs(random.nextInt()) % (right - left + 1);
			return r + left;
		}
		
		public static String[] wrapText(String text, int maxWidth) 
		{
			return	wrapText(text, '|', maxWidth); 
		}
		
		// lines are always split at '|' and '\n'
		public static String[] wrapText(String text, char pre, int maxWidth) 
		{
			// Counts the lines in a first pass to size the array, then fills it in a second pass
			// using the same rules.
			if (maxWidth < 20) 
			{
				maxWidth = 20;
			}
			
			int width = 0;
			int count = 0;
			int length = text.length();
			BitmapFont font = GameCanvas.getUi().getFont();
			for (int i = 0; i < length; i++) 
			{
				if (text.charAt(i) == '|' || text.charAt(i) == '\n') 
				{
					count++;
					width = 0;
					continue;
				}
				
				width += font.charWidth(text.charAt(i));
				// Here the break happens when the width reaches maxWidth, not only when it passes
				// it. With maxWidth 20 and 8-pixel glyphs, the third glyph reaches 24 and starts a
				// new line.
				if (width >= maxWidth) 
				{
					count++;
					width = 0;
					i--;
				}
			}
			
			count++;
			String[] message = new String[count];
			int a = 0;
			int b = 0;
			width = 0;
			for (int i = 0; i < length; i++) 
			{
				if (text.charAt(i) == '|' || text.charAt(i) == '\n') 
				{
					message[b] = text.substring(a, i);
					a = i;
					a++;
					width = 0;
					b++;
					continue;
				}
				
				width += font.charWidth(text.charAt(i));
				if (width >= maxWidth) 
				{
					message[b] = text.substring(a, i);
					a = i;
					width = 0;
					b++;
					i--;
				}
			}
			
			// The text after the last break always fills the final slot.
			message[message.length - 1] = text.substring(a);
			
			return message;
		}

		/**
		 * \u5982\u679c\u67d0\u4e00\u4e2aint\u5728int\u6570\u7ec4\u4e2d\uff0c\u5219\u8fd4\u56detrue.
		 */
		public static boolean contains(short x, short[] array)
		{
			for (int i = 0; i < array.length; i++) 
			{
				if (x == array[i])
				{
					return true;
				}
			}
			return false;
		}
		
		public static long packBytes4(byte b1, byte b2, byte b3, byte b4)
		{
			// The first byte is widened to long before the shift so that a high bit in b1 does not
			// make the result negative; 0x12, 0x34, 0x56, 0x78 gives 0x12345678.
			return ((long) (b1&0xff) << 24) + ((b2&0xff) << 16) + ((b3&0xff) << 8)
					+ (b4&0xff);
		}
		
		public static long packBytes3(byte b1, byte b2, byte b3)
		{
			return ((b1&0xff) << 16) + ((b2&0xff) << 8)	+ (b3&0xff);
		}
		/**
		 * Digits map to 0 to 9, '/' to 10, '+' to 11, '-' to 12 and '%' to 15. Any other character
		 * leaves 0, the same value as '0'.
		 */
		public static int[] mapGlyphIndices(String s) 
		{
			int[] a = new int[s.length()];
			for (int i = 0; i < a.length; i++) 
			{
				char c = s.charAt(i);
				
				switch (c) 
				{
					case '/':
						a[i] = 10;
						break;
					case '+':
						a[i] = 11;
						break;
					case '-':
						a[i] = 12;
						break;
					case '%':
						a[i] = 15;
						break;
	
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						a[i] = (c - '0');
						break;
				}
			}

			return a;
		}
		
		/**
		 * Null and whitespace-only strings both count as blank; notBlank returns the opposite
		 * result.
		 */
		public static boolean isBlank(String str) 
		{
			if (str == null) 
			{
				return true;
			}
			
			if ("".equals(str.trim())) 
			{
					return true;
			}
			return false;
		}
		
		public static boolean notBlank(String str) 
	    {
			if (str == null) 
			{
				return false;
			}
			
			if ("".equals(str.trim())) 
			{
				return false;
			}
			return true;
	    }
		
		/**
		 * The third and fourth values of each rectangle are compared as its right and bottom edge
		 * coordinates, not as a width and a height. Edges that only touch count as intersecting.
		 */
		public static boolean intersects(int xa, int ya, int wa, int ha, int xb,
				int yb, int wb, int hb) 
		{
			if (xa > wb || wa < xb || ya > hb || ha < yb) 
			{
			    return false;
			} 
			else 
			{
				return true;
			}
		}	
		
		
		/**
		 * An interrupt is printed and swallowed, so the call may return before ms milliseconds
		 * have passed.
		 */
		public static void sleep(long ms) 
		{
			try 
			{
				Thread.sleep(ms);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}

		public static DataInputStream openStream(String path) 
		{

			DataInputStream stream = null;

			// A bad path is reported, but loading is still attempted.
			if (isBlank(path) || !path.startsWith("/")) 
			{
				logError("Tools.createStream() path error. path = " + path);
			}

			try 
			{
				// Getting the resource through String's class resolves a path starting with '/'
				// from the classpath root. The method returns null after reporting if the resource
				// is missing.
				InputStream in = path.getClass().getResourceAsStream(path);
				stream = in == null ? null : new DataInputStream(in);
			} 
			catch (Throwable t) 
			{
				logError("Tools.createStream() throw exception. path = " + path, t);
			}

			if (stream == null) 
			{
				logError("DataInputStream = null. path = " + path);
			}

			return stream;
		}
		
		public static byte[] readResourceBytes(String path) 
		{
			byte[] b = null;

			try 
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = openStream(path);
				// Reads in 10 KB chunks until the end of the stream.
				byte[] bb = new byte[10240];
				int len;
				while ((len = is.read(bb)) != -1) 
				{
					baos.write(bb, 0, len);
				}
				b = baos.toByteArray();
				is.close();
				baos.close();
			} 
			catch (IOException e) 
			{
				logError("XTools.getByteArrayFromFile() throw IOException. path = "
					+ path, e);
			}
			return b;
		}
		
		/**
		 * Seeded from the clock, so the sequence differs between runs.
		 */
		private static Random random = new Random(System.currentTimeMillis());
		
		public static boolean enabled = false;
		
		/**
		 * Only read by startSound, where the value 1 forces sound 0.
		 */
		private static int iLastStatus = -1;

		
		/**
		 *  Sounds
		 */
		private static int iSoundID = 0;

		private static int iVolume = 2;

		private static boolean bLoop = true;

		private static Player player = null;
}
