/*
 * Parses one packed sprite from a stream and draws its frames. The header gives a frame count and
 * a default width and height. Tagged chunks then fill shared data such as anchors, a default
 * rectangle, frame durations and bytes inserted into every image. After them come per-frame
 * records with an optional offset, tagged sub-records and, where present, a PNG body that is
 * rebuilt into a complete image. Drawing takes a signed frame number: 0 draws nothing, n draws
 * frame n - 1, and -n draws the same frame mirrored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public int frameCount;
	public short[] defaultBounds;
	public byte[] frameDurations;
	public byte[][] frameData;
	public short[][] anchors;
	public short[][] frameBounds;
	public short[][][] frameAnchors;
	public int[][] frameRects;
	public int[] defaultRect;
	public short[] imageSize;
	public byte[] imageBytes;
	public Image[] images;
	private static final short[] emptyRect = new short[] { 0, 0, 0, 0 };
	private static final byte[] pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	public SpriteSheet(InputStream stream) throws IOException {
		frameCount = stream.read();
		// Width and height are big-endian 16-bit values; the default box starts at 0, 0.
		defaultBounds = new short[] { 0, 0, (short) ((stream.read() & 0xff) << 8 | stream.read() & 0xff), (short) ((stream.read() & 0xff) << 8 | stream.read() & 0xff) };
		int chunkCount = stream.read();
		byte[] extraBytes = null;
		boolean imagePerFrame = false;
		for (int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
			// Chunks report the first half of the progress phase, 0 to 128 of 256; frames report
			// the second half.
			Setup.setProgress((chunkIndex << 7) / chunkCount);
			byte chunkType;
			// A chunk type with the high bit set is followed by a two-byte big-endian length, and
			// any other type by a one-byte length: type -1 followed by 1 and 44 has length 300.
			int chunkLength = (chunkType = (byte) stream.read()) < 0 ? (stream.read() & 0xff) << 8 | stream.read() & 0xff : (short) stream.read();
			switch (chunkType) {
			case 2:
				anchors = new short[chunkLength / 2][2];
				for (int k = 0; k < anchors.length; k++) {
					anchors[k][0] = (short) stream.read();
					anchors[k][1] = (short) stream.read();
				}
				break;
			case 1:
				defaultRect = new int[] { stream.read() & 0xff, stream.read() & 0xff, stream.read() & 0xff, stream.read() & 0xff };				
				break;
			case 3:
				imageSize = new short[2];
				imageSize[0] =	(short) stream.read();
				imageSize[1] =	(short) stream.read();
				break;
			case -7:
			case 7:
				imageBytes = new byte[chunkLength];
				TextRenderer.readFully(stream, imageBytes, 0, imageBytes.length);
				break;
			case -2:
				// These shared bytes are copied into every rebuilt PNG right after its header
				// bytes.
				extraBytes = new byte[chunkLength];
				TextRenderer.readFully(stream, extraBytes, 0, extraBytes.length);
				break;
			case -1:
				int frameTotal = stream.read();
				frameDurations = new byte[frameTotal];
				frameData = new byte[frameTotal][];
				for (int k = 0; k < frameTotal; k++) {
					frameDurations[k] = (byte) stream.read();
					int dataLength;
					// A length of zero leaves that frame's data null.
					if ((dataLength = (short) stream.read()) > 0) {
						frameData[k] = new byte[dataLength];
						TextRenderer.readFully(stream, frameData[k], 0, frameData[k].length);
					} else {
						frameData[k] = null;
					}
				}
				break;
			case 5:
				// Marks that each frame carries its own image, even when an image size chunk is
				// present.
				imagePerFrame = true;
				break;
			default:
				// Unknown chunk types are skipped by their length so the stream stays aligned on
				// the next chunk.
				TextRenderer.skipFully(stream, chunkLength);
			}
		}
		// There is one image per frame, unless an image size is given without the per-frame flag;
		// then only image 0 exists.
		images = new Image[imageSize == null || imagePerFrame ? frameCount : 1];
		frameBounds = new short[frameCount][]; 
		for (int frameIndex = 0; frameIndex < frameBounds.length; frameIndex++) {
			frameBounds[frameIndex] = null;
		}
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			Setup.setProgress(128 + (frameIndex << 7) / frameCount);
			short boundsX = (short) stream.read();
			short boundsY = (short) stream.read();
			// A nonzero offset starts a bounds entry whose size is filled in by sub-record 4 or by
			// the decoded image.
			if ((boundsX | boundsY) != 0) {
				frameBounds[frameIndex] = new short[] { boundsX, boundsY, 0, 0 };
			}
			int[] rect = null;
			short subCount = (short) stream.read();
			for (int subIndex = 0; subIndex < subCount; subIndex++) {
				byte subType;
				int subLength = (subType = (byte) stream.read()) < 0 ? (stream.read() & 0xff) << 8 | stream.read() & 0xff : (short) stream.read();
				switch (subType) {
				case 1:
					int x = stream.read() & 0xff;
					int y = stream.read() & 0xff;
					int w = stream.read() & 0xff;
					int h = stream.read() & 0xff;
					// Stored as centre x, centre y, width, height, half width, half height: x 10,
					// y 4, w 20, h 8 gives 20, 8, 20, 8, 10, 4.
					rect = new int[] { x + (w >> 1), y + (h >> 1), w, h, w >> 1, h >> 1 };
					break;
				case 2:
					short[][] points = new short[subLength / 2][2];
					for (int p = 0; p < points.length; p++) {
						// Per-frame anchor points are signed bytes, unlike the top-level anchors,
						// which are read unsigned.
						points[p][0] = (short) (byte) stream.read();
						points[p][1] = (short) (byte) stream.read();
					}
					if (frameAnchors == null) {
						frameAnchors = new short[frameCount][][];
						for (int p = 0; p < frameAnchors.length; p++) {
							frameAnchors[frameIndex] = null;
						}
					}
					frameAnchors[frameIndex] = points;
					break;
				case 4:
					short boxW = (short) stream.read();
					short boxH = (short) stream.read();
					if (frameBounds[frameIndex] == null) {
						frameBounds[frameIndex] = new short[] { 0, 0, boxW, boxH };
					} else {
						frameBounds[frameIndex][2] = boxW;
						frameBounds[frameIndex][3] = boxH;
					}					
					break;
				default:
					TextRenderer.skipFully(stream, subLength);
				}
			}
			if (rect != null) {
				if (frameRects == null) {
					frameRects = new int[frameCount][];
					for (int j = 0; j < frameCount; j++) {
						frameRects[j] = null;
					}
				}
				frameRects[frameIndex] = rect != null ? rect : defaultRect;
			}
			// When an image size is given, a PNG body follows only for frame 0; otherwise one
			// follows for every frame.
			if (imageSize == null || frameIndex == 0) {
				// Rebuild a complete PNG: signature, 25 header bytes, optional shared chunk, frame data, IEND trailer
				int dataLength;
				// The four-byte big-endian length counts the 25 header bytes plus the rest of the
				// body. The buffer adds the signature, the trailer and any shared bytes to that
				// length.
				byte[] pngData = new byte[(dataLength = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff) + pngSignature.length + pngTrailer.length + (extraBytes != null ? extraBytes.length : 0)];
				System.arraycopy(pngSignature, 0, pngData, 0, pngSignature.length);
				int pos = 0 + pngSignature.length;
				TextRenderer.readFully(stream, pngData, pos, 25);
				pos += 25;
				if (extraBytes != null) {
					System.arraycopy(extraBytes, 0, pngData, pos, extraBytes.length);
					pos += extraBytes.length;
				}
				// The remaining body bytes follow the shared bytes, and the trailer goes right
				// after them, ending exactly at the end of the buffer.
				TextRenderer.readFully(stream, pngData, pos, dataLength - 25);
				System.arraycopy(pngTrailer, 0, pngData, pos + (dataLength - 25), pngTrailer.length);
				images[frameIndex] = Image.createImage(pngData, 0, pngData.length);
				// Without an image size, a frame that has an offset, or whose image differs from
				// the default size, takes its bounds from the decoded image, so getFrameWidth and
				// getFrameHeight report the real size.
				if (imageSize == null && (frameBounds[frameIndex] != null || images[frameIndex].getWidth() != defaultBounds[2] || images[frameIndex].getHeight() != defaultBounds[3])) {
					if (frameBounds[frameIndex] == null) {
						frameBounds[frameIndex] = new short[] { 0, 0, (short) images[frameIndex].getWidth(), (short) images[frameIndex].getHeight() };
					} else {
						frameBounds[frameIndex][2] = (short) images[frameIndex].getWidth();
						frameBounds[frameIndex][3] = (short) images[frameIndex].getHeight();
					}
				}
			}
		}
		if (imageSize != null) {
			images[0].getWidth();
			// With the per-frame flag, the image size is cleared once loading ends.
			if (imagePerFrame)
				imageSize = null;
			
		}
		Setup.stepProgress();
	}

	public final void releaseImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
	}

	/**
	 * Maps a signed frame number to its bounds as x, y, width, height: -3 and 3 both use entry 2.
	 * Frame 0, or a number past the table, gives the all-zero rectangle. A frame without its own
	 * bounds uses the default box.
	 */
	private short[] getBounds(int frame) {
		try {
			if (frame != 0) {
				if (frame < 0) {
					frame = -frame;
				}
				frame--;
				return frameBounds != null && frameBounds[frame] != null ? frameBounds[frame] : defaultBounds;
			}
		} catch (Exception e) {
		}
		return emptyRect;
	}

	private void drawFrame(Graphics graphics, int x, int y, int frame, boolean flip) {
		if (frame != 0) {
			short[] bounds = getBounds(frame);
			int index;
			// A negative frame number draws the frame mirrored
			if (frame < 0) {
				// Combined with the caller's flip, so a negative frame drawn with flip true comes
				// out unmirrored.
				flip = !flip;
				index = -frame - 1;
			} else {
				index = frame - 1;
			}
			// The mirrored draw undoes the translation and shifts the clip to match, then passes
			// absolute coordinates and puts both back; x is mirrored within the default width.
			if (flip) {
				int translateX = graphics.getTranslateX();
				int translateY = graphics.getTranslateY();
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				graphics.translate(-translateX, -translateY);
				graphics.setClip(clipX + translateX, clipY + translateY, clipWidth, clipHeight);
				// The mirrored x moves the right-hand gap to the left: with default width 32,
				// offset 4 and width 20, the frame is drawn at x + 8.
				DirectUtils.getDirectGraphics(graphics).drawImage(images[index], x + (defaultBounds[2] - (bounds[0] + bounds[2])) + translateX, y + bounds[1] + translateY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				graphics.translate(translateX, translateY);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				// Anchor 0 places the image's top-left corner at the given point plus the frame
				// offset.
				graphics.drawImage(images[index], x + bounds[0], y + bounds[1], 0);
			}
		}
	}
	
	public final int getFrameWidth(int frame) {
		return getBounds(frame)[2];
	}
	
	public final int getFrameHeight(int frame) {
		return getBounds(frame)[3];
	}

	public final void draw(Graphics graphics, int x, int y, int frame, boolean flip) {
		drawFrame(graphics, x, y, frame, flip);
	}
}
