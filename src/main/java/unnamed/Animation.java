package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
	
	private String imagePath = "";
	public static Image2[] images = new Image2[27];

	private short[] frameMinX;
	private short[] frameMinY;
	private short[] frameMaxX;
	private short[] frameMaxY;
	private short[] frameTimes;
	
	/**
	 * Start inverted so the first frame always sets them; with no frames, getWidth and getHeight
	 * are negative.
	 */
	private short boundsMinX = 32767, boundsMaxY = -32768, boundsMaxX = -32768, boundsMinY = 32767;
	
	private int imageId;
	private int imageSlot;
	private short width;
	private short height;
	private short[] regions;
	private short[][] parts;
	public short[][] frames;
	private byte[] frameOrigins;
	private Image2 image = null;

	public Animation() {
	}

	/**
	 * Frame times are computed only on this path; readFrom leaves frameTimes null.
	 */
	public Animation(String fileName, int slot, boolean flag) {
		try {
			StringBuffer buff = new StringBuffer();
			buff.append(fileName);
			buff.append(".bin");

			DataInputStream dis = GameUtils.openStream(buff.toString());
			String imageFilename = dis.readUTF();
			
			readRegions(dis);
			readParts(dis);

			readFrames(dis);
			dis.close();
			
			computeBounds();
			computeFrameTimes();

			// Set up the general animation image.
			buff.delete(0, buff.length());
			buff.append(imageFilename);
			buff.append(".png");
			imagePath = buff.toString();

			image = Image2.load(imagePath, slot);
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		} catch (IOException ex) {
			GameUtils.logError("Animation() init error.", ex);
		}
	}

	/**
	 * The image is shared across instances by id; it must be below 27 or indexing images fails.
	 */
	public final void readFrom(DataInputStream dis)
			throws IOException {

		imageId = dis.readUnsignedShort();
		imageSlot = imageId;

		// Loaded once per slot and reused by every later animation with the same id.
		if (images[imageSlot] == null) {
			// Load the required image.
			String filename = World.getSaveNames()[imageId];

			StringBuffer buff = new StringBuffer();
			buff.append("/");
			buff.append(filename);

			images[imageSlot] = Image2.load(buff.toString());
		}

		width = (short) images[imageSlot].getWidth();
		height = (short) images[imageSlot].getHeight();

		readRegions(dis);
		readParts(dis);
		readFrames(dis);
		computeBounds();
	}

	private void readRegions(DataInputStream dis)
			throws IOException {
		// Regions
		int numRegions = dis.readInt();
		// Four shorts per region; values wider than 16 bits are truncated.
		regions = new short[numRegions << 2];
		for (int i = 0; i < numRegions; i++) {
			regions[i << 2] = (short) dis.readInt(); // x
			regions[(i << 2) + 1] = (short) dis.readInt(); // y
			regions[(i << 2) + 2] = (short) dis.readInt(); // w
			regions[(i << 2) + 3] = (short) dis.readInt(); // h
		}
	}

	private void readParts(DataInputStream dis)
			throws IOException {
		// Parts
		int numParts = dis.readUnsignedByte();
		parts = new short[numParts][];

		// Loop through all saved parts.
		for (int i = 0; i < numParts; i++) {
			// Each part record starts with two bytes that are not used.
			dis.skipBytes(2); // Skip two unused bytes.

			// Load the quads in this part.
			int numQuads = dis.readUnsignedByte();
			parts[i] = new short[numQuads << 2];

			for (int j = 0; j < (numQuads << 2); j++) {
				parts[i][j] = dis.readShort();
			}
		}
	}

	private void readFrames(DataInputStream dis)
			throws IOException {
		// Frames
		int numFrames = dis.readUnsignedByte();
		frames = new short[numFrames][];
		frameOrigins = new byte[numFrames << 1];

		// Loop through all saved frames.
		for (int i = 0; i < numFrames; i++) {
			dis.skipBytes(1); // Skip one unused byte.

			// Load the parts in this frame.
			int numParts = dis.readUnsignedByte();
			frames[i] = new short[numParts];

			// Each entry is stored low byte first and reassembled here: the low 10 bits index
			// parts (as computeBounds masks with 0x03ff) and the upper 6 bits are summed as time
			// by computeFrameTimes.
			for (int j = 0; j < numParts; j++) {
				int b1 = dis.readUnsignedByte();
				int b2 = dis.readUnsignedByte();
				int part = (b2 << 8) + b1;
				frames[i][j] = (short) part;
			}

			// Read the frame origin.
			frameOrigins[i << 1] = (byte) (dis.readShort() >> 8);
			frameOrigins[(i << 1) + 1] = (byte) (dis.readShort() >> 8);
		}
	}

	public final void draw(TranslatedGraphics g, int x, int y,
			boolean hFlipSprite, boolean vFlipSprite, int index) {

		// Draw all quads in this part.
		boolean hFlip, vFlip;
		int vertX, vertY;
		short sx, sy, sw, sh;
		int region;

		// Get the associated bitmap image to draw from.
		Image2 img = (image == null) ? Animation.images[imageSlot] : image;

		// Loop through each quad in this part.
		short[] quadArray = parts[index];

		for (int i = 0; i < quadArray.length; i += 4) {
			// Each quad is four shorts: region index, flip flags, x offset, y offset. The region
			// index is scaled by 4 because regions holds x, y, w, h per entry.
			region = (quadArray[i] & 0xffff) << 2;

			// Check the flipping bits.
			int flags = quadArray[i + 1] & 0xffff;

			sx = regions[region];
			sy = regions[region + 1];
			sw = regions[region + 2];
			sh = regions[region + 3];

			// Source rectangles are clipped to the image size; a region wholly outside leaves a
			// width or height of zero or less and is skipped.
			if (sx + sw > width) {
				sw = (short) (width - sx);
			}
			if (sy + sh > height) {
				sh = (short) (height - sy);
			}

			if (sw <= 0 || sh <= 0) {
				continue;
			}

			hFlip = hFlipSprite ^ ((flags & 1) != 0);
			vFlip = vFlipSprite ^ ((flags & 2) != 0);

			// Determine where to draw the source area on-screen.
			vertX = hFlipSprite ? (x - quadArray[i + 2]) : (x + quadArray[i + 2]);
			vertY = vFlipSprite ? (y - quadArray[i + 3]) : (y + quadArray[i + 3]);

			// Flip the appropriate offsets to match whether
			// flipped horizontally and/or vertically.
			vertX = hFlip ? (vertX - sw) : vertX;
			vertY = vFlip ? (vertY - sh) : vertY;
			
			// Only horizontal culling is done; quads off the top or bottom are still drawn.
			if (vertX + sw >= 0 && vertX < GameCanvas.getScreenWidth()) {
				g.drawImageRegion(img, sx, sy, sw, sh,
						hFlip, vFlip, vertX, vertY, 20);
			}
		}
	}

	/**
	 * Bounds ignore sprite-level flips and image clipping; they use the raw region size from the
	 * offsets relative to the frame origin.
	 */
	private void computeBounds() {
		// Compute the boundaries of all frames.
		int vertX, vertY;
		boolean hFlip, vFlip;
		int sw, sh, region;
		int x, y, flags;

		frameMinX = new short[frames.length];
		frameMaxX = new short[frames.length];
		frameMinY = new short[frames.length];
		frameMaxY = new short[frames.length];

		for (int i = 0; i < frames.length; i++) {
			// A frame with no parts, or only empty quads, keeps these sentinels, so its min
			// exceeds its max and its height is negative.
			int minX = 9999, maxX = -9999, minY = 9999, maxY = -9999;

			for (int j = 0; j < frames[i].length; j++) {
				frameMinX[i] = 0;
				frameMaxX[i] = 0;
				frameMinY[i] = 0;
				frameMaxY[i] = 0;

				// Get the part index number and compute the correct corners.
				x = 0;
				y = 0;
				short part = frames[i][j];
				// Only the low 10 bits select the part; the upper bits carry time, not geometry.
				int partIndex = part & 0x03ff;

				// Loop through each quad.
				short[] quadArray = parts[partIndex];
				for (int k = 0; k < quadArray.length; k += 4) {
					region = (quadArray[k] & 0xffff) << 2;

					// Check the flipping bits.
					flags = quadArray[k + 1] & 0xffff;

					sw = regions[region + 2];
					sh = regions[region + 3];

					if (sw <= 0 || sh <= 0) {
						continue;
					}

					hFlip = false ^ ((flags & 1) != 0);
					vFlip = false ^ ((flags & 2) != 0);

					// Determine the quad's position relative to the frame origin.
					vertX = x + quadArray[k + 2];
					vertY = y + quadArray[k + 3];

					// Flip the appropriate offsets to match whether
					// flipped horizontally and/or vertically.
					vertX = (hFlip) ? (vertX - sw) : vertX;
					vertY = (vFlip) ? (vertY - sh) : vertY;

					if (vertX < minX) {
						minX = vertX;
					}
					if (vertX + sw > maxX) {
						maxX = vertX + sw;
					}

					if (vertY < minY) {
						minY = vertY;
					}
					if (vertY + sh > maxY) {
						maxY = vertY + sh;
					}

				} // end foreach quad.
			} // end foreach quad part.

			// These writes replace the zeroes set inside the part loop, which have no lasting
			// effect.
			frameMinX[i] = (short) minX;
			frameMaxX[i] = (short) maxX;
			frameMinY[i] = (short) minY;
			frameMaxY[i] = (short) maxY;

			// Entire sprite's bounds.
			if (minX < boundsMinX) {
				boundsMinX = (short) minX;
			}
			if (maxX > boundsMaxX) {
				boundsMaxX = (short) maxX;
			}
			if (minY < boundsMinY) {
				boundsMinY = (short) minY;
			}
			if (maxY > boundsMaxY) {
				boundsMaxY = (short) maxY;
			}

		} // end foreach frame.
	}

	public final int getFrameMinY(int frame) {
		return frameMinY[frame];
	}

	public final int getFrameHeight(int frame) {
		return frameMaxY[frame] - frameMinY[frame];
	}
	
	public final int getMinX() {
		return boundsMinX;
	}

	public final int getMinY() {
		return boundsMinY;
	}

	public final int getMaxX() {
		return boundsMaxX;
	}

	public final int getMaxY() {
		return boundsMaxY;
	}

	public final int getWidth() {
		return boundsMaxX - boundsMinX;
	}

	public final int getHeight() {
		return boundsMaxY - boundsMinY;
	}

	private void computeFrameTimes() {
		// Compute the total frame times.
		frameTimes = new short[frames.length];
		for (int i = 0; i < frames.length; i++) {
			int sum = 0;
			for (int j = 0; j < frames[i].length; j++) {
				// The top 6 bits of each frame entry are its time, so each part adds 0 to 63; e.g.
				// entry 0x0C05 adds 3.
				sum += (frames[i][j] & 0xffff) >> 10;
			}
			frameTimes[i] = (short) sum;
		}
	}

}
