/*
 * Static helpers layered on GameUtils for text, stream I/O and pixel scaling. splitLines,
 * measureWidth and drawText read an inline colour markup where '#' plus six hex digits sets a
 * colour and '##' resets it. The first two skip that markup and measure characters with the font
 * from GameCanvas.getUi(), while drawText applies it and stores the result in defaultColor. The
 * stream readers and writers handle arrays prefixed by their element count. scalePixels builds row
 * and column lookup tables and then fills a nearest-neighbour resized copy of a byte sample
 * buffer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExtendedUtils extends GameUtils 
{
	/**
	 * Lets other runnable threads run before the caller continues.
	 */
	public static void yieldThread()
	{
		Thread.yield();
	}
	
	public static DataInputStream toDataStream(byte[] array)
	{
		return new DataInputStream(new ByteArrayInputStream(array));
	}
		
	/**
	 * Clears every slot of dst, then copies up to howMuch strings from src, starting at left, into
	 * dst from index 0, stopping at the end of src; for example src of length 5, left 3, howMuch 4
	 * copies 2 strings.
	 */
	public static void copyRange(String[] src, int left, String[] dst, int dleft, int howMuch, String nil)
	{		
		for (int i = 0, j = dst.length; i < j; i++)
		{
			dst[i] = null;
		}
		
		if (left < src.length)
		{
			if (left + howMuch > src.length)
			{
				System.arraycopy(src, left, dst, 0, src.length - left);
			}
			else
			{
				System.arraycopy(src, left, dst, 0, howMuch);
			}
		}
	}

	public static String[] splitLines(String text, int maxWidth) 
	{
		if (maxWidth < 20) 
		{
			maxWidth = 20;
		}

		int numw = 0;
		int chw = 0;
	
		char c = 0;
		
		// Lines are split at '|' and '\n', which are dropped, and wherever the running width
		// passes maxWidth.
		Vector vec = new Vector(text.length());
		BitmapFont font = GameCanvas.getUi().getFont();
		
		int j = 0;
		for (int i = 0; i < text.length(); i++) 
		{
			c = text.charAt(i);								   
			if (c == '|' || c == '\n') 
			{
				vec.addElement(text.substring(j, i));
				j = i;
				j++;
				
				numw = 0;								
				continue;
			}
			else if (c == '#')
			{
				// '##' skips both characters, and '#' plus six hex digits skips all seven, once
				// the loop increment is counted; the markup stays in the returned substrings but
				// adds no width. A '#' must not be the last character.
				if (text.charAt(i + 1) == '#')
				{
					i++;
				}
				else
				{
					i += 6;
				}
				
				continue;
			}
			
			chw = font.charWidth(c);
			numw += chw;
			
			// The line ends just before character i, and i-- makes that character start the next
			// line. With maxWidth 20 and 8-pixel glyphs the third glyph brings the width to 24, so
			// each line holds two glyphs.
			if (numw > maxWidth) 
			{
				vec.addElement(text.substring(j, i));
				j = i;
				i--;
				
				numw = 0;
			}
		}	

		// The remainder is always added, so empty text gives one empty line and a trailing
		// separator gives a trailing empty line.
		vec.addElement(text.substring(j));

		String[] out = new String[vec.size()];
		vec.copyInto(out);
		
		return out;
	}
	
	
	/**
	 * Uses the same skipping rules as splitLines, so separators and colour markup add nothing to
	 * the sum.
	 */
	public static int measureWidth(String text)
	{
		int sum = 0;
		char c = 0;
		BitmapFont font = GameCanvas.getUi().getFont();
		for (int i = 0; i < text.length(); i++)
		{
			c = text.charAt(i);	
		 	if (c == '|' || c == '\n') 
		 	{															   
				continue;
		 	}
		 	else if (c == '#')
		 	{
				if (text.charAt(i + 1) == '#')
				{
					i++;
				}
 				else
				{
					i += 6;
				}
 				
				continue;
		 	}
			
			sum += font.charWidth(c);
		}
		
		return sum;
	}
	
	/**
	 * Holds the colour most recently set by drawText markup; it starts at the same value that '##'
	 * restores.
	 */
	public static int defaultColor = 0xFFFFDA;
	
	/**
	 * Draws character by character, advancing x by the font's width for each one; y is the
	 * vertical centre of the text.
	 */
	public static void drawText(TranslatedGraphics g, String s, int x, int y, int stype)
	{		
		for (int i = 0, a = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			
			if (c != '#')
			{
				g.drawChar(c, x + a, y, Graphics.LEFT | Graphics.VCENTER);
				a += g.getFont().charWidth(c);
			}
			else
			{
				if (s.charAt(i + 1) == '#')
				{ 
					g.setColor(0xFFFFDA);
					i++;
				}
				else
				{
					// The six characters after '#' are parsed as a hexadecimal RGB value.
					g.setColor(Integer.parseInt(s.substring(i + 1, i + 7), 16));
					i += 6;
				}
				
				defaultColor = g.getColor();
			}
		}
	}
	 

	/** Stream Tools Here !
	 */
	public static short[] readShortArray(DataInputStream source) throws IOException
	{
		// The count is an unsigned 16-bit value, so at most 65535 entries.
		final short[] values = new short[source.readUnsignedShort()]; 
		for (int i = 0; i < values.length; i++)
		{	
			values[i] = source.readShort();
		}
		return values;
	}
	
	public static short[][] readShortMatrix(DataInputStream source) throws IOException  
	{
		final short[][] matrix = new short[source.readUnsignedShort()][];
		{
			
			for (int i = 0; i < matrix.length; i++)
			{
				matrix[i] = new short[source.readUnsignedShort()];
				
				for (int j = 0; j < matrix[i].length; j++)
				{
					matrix[i][j] = source.readShort();
				}
			}
		}
		
		return matrix;
	}
	
	public static String[] readStringArray(DataInputStream source) throws IOException
	{
		final String[] values = new String[source.readUnsignedShort()]; 
		for (int i = 0; i < values.length; i++)
		{
			values[i] = source.readUTF();
		}
		return values;
	}
	
	public static int[] readIntArray(DataInputStream source) throws IOException
	{
		final int[] values = new int[source.readInt()]; 

		for (int i = 0; i < values.length; i++)
		{
			values[i] = source.readInt();
		}
		return values;
	}
	
	/**
	 * Writes an int count and then the values, in the layout readIntArray reads back.
	 */
	public static void writeIntArray(DataOutputStream d, int[] values) throws IOException
	{
		
		d.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
		{
			d.writeInt(values[i]);
		}
	}
	
	public static short[] readShortArrayLong(DataInputStream source) throws IOException
	{
		final short[] values = new short[source.readInt()]; 

		for (int i = 0; i < values.length; i++)
		{
			values[i] = source.readShort();
		}
		return values;
	}
	
	/**
	 * The count is written as an int, so this layout matches readShortArrayLong rather than
	 * readShortArray.
	 */
	public static void writeShortArray(DataOutputStream d, short[] values) throws IOException
	{
		
		d.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
		{
			d.writeShort(values[i]);
		}
	}	
	
	/**
	 * \u5bf9\u56fe\u7247\u8fdb\u884c\u7f29\u653e 
	 * (\u56fe\u7247\u50cf\u7d20,\u56fe\u7247\u5bbd\u5ea6,\u56fe\u7247\u9ad8\u5ea6,\u76ee\u6807\u5bbd\u5b9a,\u76ee\u6807\u9ad8\u5b9a)
	 */
	public static int[] scalePixels(byte[] _rgb, int _swidth, int _sheight, int _twidth, int _theight) 
	{
		//\u8bb0\u5f55\u53d6\u6837\u4f4d\u7f6e
		int[] _srect = new int[_theight];
		// _srect maps each target row to a source row and _rect maps each target column to a
		// source column.
		int[] _rect = new int[_twidth];
		//\u8bb0\u5f55\u53d6\u6837\u6b21\u6570
		int a = 0, b = 0, am = 0, bm = 0;
		int _maxsize = _sheight > _theight ? _sheight : _theight; //\u53d6\u9ad8\u5ea6\u8f83\u5927\u8005 
		
		// The accumulators advance in steps over max(source, target). For source height 2 and
		// target height 4 this yields _srect = [0, 0, 1, 1], so every source row is used twice.
		for (int i = 0; i <= _maxsize; i++) 
		{
			_srect[b] = a;
			
			am += _sheight;
			bm += _theight;
			
			if (am > _maxsize) 
			{
				am -= _maxsize;
				a++;
			}
			
			if (bm > _maxsize) 
			{
				bm -= _maxsize;
				b++;
			}
		}

		a = 0;
		b = 0;
		
		am = 0;
		bm = 0;
		
		
		//x\u8f74
		_maxsize = _swidth > _twidth ? _swidth : _twidth; //\u53d6\u5bbd\u5ea6\u8f83\u5927\u8005 max(_swidth, _twidth)
		
		for (int i = 0; i <= _maxsize; i++) 
		{
			_rect[b] = a;
			
			am += _swidth;
			bm += _twidth;
			
			if (am > _maxsize) 
			{
				am -= _maxsize;
				
				a++;
			}
			
			if (bm > _maxsize) 
			{
				bm -= _maxsize;
				
				b++;
			}
		}
 
		//\u7f29\u653e\u540e
		int[] _scalepixels = new int[_twidth * _theight];
		a = 0;
		b = 0;
		int x = 0;
		
		// of holds the source row of the previous target row; starting at -1 forces the first row
		// to be sampled.
		for (int ty = 0, of = -1; ty < _theight; ty++) 
		{
			if (of == _srect[ty]) 
			{
				// A target row that maps to the same source row as the previous one is copied from
				// the previous output row instead of being resampled.
				System.arraycopy(_scalepixels, a - _twidth, _scalepixels, a, _twidth);	
				a += _twidth;
			} 
			else 
			{
				for (int tx = 0; tx < _twidth; tx++) {
					x = b + _rect[tx];
					
					_scalepixels[a] = _rgb[x];

					a++;
				}

				// b is moved on by the number of source rows between this row and the previous
				// one, multiplied by the source width.
				b += (_srect[ty] - of) * _swidth;
			}

			of = _srect[ty];
		}
		
		return _scalepixels;
	}
	
}
