/*
 * Draws one image, or one frame of it built from pieces, as a sprite whose bounds follow the
 * chosen image or frame. The constructors, the reset methods and setFromCode decode a packed code
 * into imageIndex and frameIndex and size the bounds to match. setImageAndFrame swaps the picture
 * and keeps it centred on the old bounds. Translucency works on a per-sprite ARGB copy in rgbData:
 * loadRgbData fills it, setOpacity rewrites its alpha bytes, and drawFrame then draws that copy
 * instead of the shared image. draw clips to the bounds, then either plays an optional tile
 * transition or walks a frame's bit-packed piece list and draws each piece through drawFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSprite extends Sprite {

    public short imageIndex = -1; //-1: pixelii se iau din "image"
    public short frameIndex; //-1: imaginea intreaga; altfel indexul cadrului din imageIndex
    public Image image;//sursa pixelilor cand imageIndex este -1
    public int rgbData[];//copie ARGB a imaginii; null: imaginea se deseneaza direct
    /**
     * -1 means opaque with no forced alpha; any other value is masked to 0..255 and written as the
     * alpha byte of each visible pixel in rgbData.
     */
    public byte opacity;
    /**
     * Counts upward from 0; the transition in draw stays in effect until this reaches 100.
     */
    public byte transitionProgress = 0;
    /**
     * 0 draws normally and 1 selects the growing-tiles transition in draw; any other non-zero
     * value draws nothing while the transition is unfinished.
     */
    public byte effectType = 0;
    
    /**
     * Starts with empty bounds and imageIndex -1, so pixels come from image, which the caller must
     * set; frameIndex -1 draws that image whole.
     */
    public GameSprite() {
        super(new Rect(0, 0, 0, 0));
        imageIndex = -1;
        frameIndex = -1;
        layer = 0;
        depth = 3;
    }

    public GameSprite(short x, short y, int code, byte layer) {
        // The low word of code picks the image and the high word picks the frame; the bounds
        // start at the full image size and shrink to the frame.
        super(new Rect(x, y, x + GameData.images[GameData.lowWord(code)].getWidth(), y + GameData.images[GameData.lowWord(code)].getHeight()));
        try {
            this.layer = layer;

            this.imageIndex = (short) GameData.lowWord(code);
            frameIndex = (short) GameData.highWord(code);
            if (frameIndex == 0) {
                frameIndex = -1;
            } else {
                frameIndex--;
                super.bounds.setSize(GameData.getFrameWidth(imageIndex, frameIndex), GameData.getFrameHeight(imageIndex, frameIndex));
            }
            opacity = -1; //OPAQUE

            depth = 3;
        } catch (Exception e) {
            // A missing frame is reported to the caller rather than leaving the sprite half set up.
            throw new RuntimeException(new StringBuffer().append("iar lipseste ceva ").append(imageIndex).toString());
        }
    }

    /**
     * Works like the four-argument constructor but has no exception wrapper, and it builds a
     * private ARGB copy so the given opacity can be applied.
     */
    public GameSprite(short x, short y, int code, byte opacity, byte layer) {
        super(new Rect(x, y, x + GameData.images[GameData.lowWord(code)].getWidth(), y + GameData.images[GameData.lowWord(code)].getHeight()));

        this.layer = layer;

        this.imageIndex = (short) GameData.lowWord(code);
        frameIndex = (short) GameData.highWord(code);
        if (frameIndex == 0) {
            frameIndex = -1;
        } else {
            frameIndex--;
            super.bounds.setSize(GameData.getFrameWidth(imageIndex, frameIndex), GameData.getFrameHeight(imageIndex, frameIndex));
        }
        // loadRgbData leaves opacity at -1, so setOpacity sees a change for any other value.
        // Without this call the field default of 0 would make setOpacity((byte)0) return early
        // with no copy.
        loadRgbData();
        setOpacity(opacity);
        depth = 3;
    }

    /**
     * Reuses the sprite for a new code, decoded exactly as the four-argument constructor does, and
     * drops any earlier translucency.
     */
    public final void reset(short x, short y, int code, byte layer) {
        super.bounds = new Rect(x, y, x + GameData.images[GameData.lowWord(code)].getWidth(), y + GameData.images[GameData.lowWord(code)].getHeight());

        this.layer = layer;

        this.imageIndex = (short) GameData.lowWord(code);
        frameIndex = (short) GameData.highWord(code);
        if (frameIndex == 0) {
            frameIndex = -1;
        } else {
            frameIndex--;
            super.bounds.setSize(GameData.getFrameWidth(imageIndex, frameIndex), GameData.getFrameHeight(imageIndex, frameIndex));
        }
        opacity = -1; //OPAQUE
        // The ARGB copy of the previous image would be stale.
        rgbData = null;

        depth = 3;
    }

    /**
     * Reuses the sprite like reset, but first reloads a fresh ARGB copy, so the new opacity starts
     * from the image's own alpha values.
     */
    public final void resetWithOpacity(short x, short y, int code, byte opacity,
            byte layer) {
        super.bounds = new Rect(x, y, x + GameData.images[GameData.lowWord(code)].getWidth(), y + GameData.images[GameData.lowWord(code)].getHeight());

        this.layer = layer;

        this.imageIndex = (short) GameData.lowWord(code);
        frameIndex = (short) GameData.highWord(code);
        if (frameIndex == 0) {
            frameIndex = -1;
        } else {
            frameIndex--;
            super.bounds.setSize(GameData.getFrameWidth(imageIndex, frameIndex), GameData.getFrameHeight(imageIndex, frameIndex));
        }
        loadRgbData();
        setOpacity(opacity);

        depth = 3;
    }

    /**
     * Returns at once when the value is unchanged. Setting -1 drops the copy, so drawing goes back
     * to the shared image. Any other value loads a copy if needed and stamps itself into every
     * pixel whose alpha is non-zero. Example: opacity (byte)0x80 turns 0xFF123456 into 0x80123456,
     * while a fully transparent pixel stays transparent.
     */
    private void setOpacity(byte opacity) {
        if (this.opacity == opacity) {
            return;
        } else {
            if (rgbData == null && opacity != -1) {
                loadRgbData();
            }
            this.opacity = opacity;
            if (opacity == -1 && rgbData != null) {
                rgbData = null;
                dirty = true;
                requestRepaint(ON_TOP);
                return;
            }
            // pixelii magenta (transparenti) raman neatinsi, ca si cei cu alpha 0 din getRGB
            for (int i = 0; i < rgbData.length; i++) {
                if (rgbData[i] != 0xFF00FF && (rgbData[i] >>> 24) != 0) {
                    rgbData[i] &= 0xFFFFFF;
                    rgbData[i] |= (opacity & 0xFF) << 24;
                }
            }
            dirty = true;
            requestRepaint(ON_TOP);
        }

    }

    /**
     * For a GameData image the copy comes from GameData.imageFlags, whose length must equal width
     * times height for drawFrame. For the sprite's own image it is read with getRGB using a scan
     * length equal to the width. The copy holds the original alphas, so opacity is reset to -1 to
     * match.
     */
    private final void loadRgbData() {
        if (imageIndex > -1) {
            this.rgbData = new int[GameData.imageFlags[imageIndex].length];
            System.arraycopy(
                    GameData.imageFlags[imageIndex], 0, this.rgbData, 0, this.rgbData.length);
        } else {
            this.rgbData = new int[image.getWidth() * image.getHeight()];
            image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        this.opacity = -1;
    }

    /**
     * Every event only marks the sprite dirty; the event value is ignored.
     */
    public final void handleEvent(byte event) {
        dirty = true;
    }

    /**
     * Setting the same pair again returns without a repaint. Otherwise translucency is dropped and
     * the repaint is requested while the bounds still hold the old size. The bounds are then
     * resized to the frame or the whole image and centred on the old rectangle with Rect.center.
     */
    public final void setImageAndFrame(short imageIndex, short frameIndex) {
        if (this.imageIndex == imageIndex
                && this.frameIndex == frameIndex) {
            return;
        }

        Rect old = new Rect(super.bounds);
        this.imageIndex = imageIndex;
        this.frameIndex = frameIndex;
        opacity = -1;
        rgbData = null;

        dirty = true;
        requestRepaint(ON_TOP);

        if (this.frameIndex != -1) {
            super.bounds.setSize(GameData.getFrameWidth(this.imageIndex, this.frameIndex), GameData.getFrameHeight(this.imageIndex, this.frameIndex));
        } else {
            super.bounds.setSize(GameData.images[this.imageIndex].getWidth(), GameData.images[this.imageIndex].getHeight());
        }
        super.bounds.center(old, false);
    }

    /**
     * Decodes like the constructors: a high word of 0 selects the whole image, and a high word of
     * 3 selects frameIndex 2.
     */
    public final void setFromCode(int code) {
        short imageIndex = (short) GameData.lowWord(code);
        short frameIndex = (short) GameData.highWord(code);
        if (frameIndex == 0) {
            frameIndex = -1;
        } else {
            frameIndex--;
        }

        setImageAndFrame(imageIndex, frameIndex);
    }

    public final void draw(final Graphics graphics, final Rect clip) {
        if (!active) {
            return;
        }
        // Drawing is confined to the bounds in both branches, and narrowed further by clip when
        // one is given.
        if (clip == null) {
            graphics.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
        } else {
            graphics.setClip(super.bounds.left, super.bounds.top, super.bounds.getWidth(), super.bounds.getHeight());
            graphics.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }

        // Until transitionProgress reaches 100, the effect replaces normal drawing and ignores
        // both the frame and rgbData.
        if(effectType != 0 && transitionProgress < 100) {
            switch(effectType) {
                case 1:
                    // Splits the image into an 8 by 4 grid and draws each tile shrunk about its
                    // own centre by offx and offy. These fall from half the tile size at progress
                    // 0 to nothing at 100. Example: width 160 gives tilew 20, and at progress 50
                    // offx is 10 * 50 / 100 = 5, so a 10-pixel-wide strip is drawn at the tile's
                    // centre.
                    final int tilew = GameData.images[imageIndex].getWidth() / 8;
                    final int tileh = GameData.images[imageIndex].getHeight() / 4;
                    final int offx = (tilew >> 1) * (100 - transitionProgress) / 100;
                    final int offy = (tileh >> 1) * (100 - transitionProgress) / 100;
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 4; j++) {
                            graphics.drawRegion(GameData.images[imageIndex], (i * tilew) + offx, j * tileh + offy, tilew - (offx<<1), tileh - (offy<<1), 0, super.bounds.left + i * tilew + offx, super.bounds.top + j * tileh + offy, 20);
                        }
                    }
            }
            return;
        }
        //whole image (no frame):
        if (frameIndex == -1) {
            drawFrame(graphics, super.bounds.left, super.bounds.top, 0);
        } else { //SPRITE or FRAME:
            // Each frame is a bit stream: data[0] holds the piece count, and the piece fields
            // start at bit 32 and take 64 bits per piece.
            byte[] data = GameData.imageData[this.imageIndex][this.frameIndex];
            int pos = 32;

            int left, top, right, bottom, x, y, flags, tmp;
            // Captures the clip set above, so each piece's narrower clip can be undone before the
            // next piece is drawn.
            Rect prevClip = new Rect(graphics);

            // fiecare bucata: left, top, right, bottom, x, y (cate 10 biti) si flags (4 biti)
            for (int i = 0; i < data[0]; i++) {
                left = ByteUtil.readBits(10, data, pos);
                pos += 10;

                top = ByteUtil.readBits(10, data, pos);
                pos += 10;

                right = ByteUtil.readBits(10, data, pos);
                pos += 10;

                bottom = ByteUtil.readBits(10, data, pos);
                pos += 10;

                x = ByteUtil.readBits(10, data, pos);
                pos += 10;

                y = ByteUtil.readBits(10, data, pos);
                pos += 10;

                flags = ByteUtil.readBits(4, data, pos);
                pos += 4;

                prevClip.clipTo(graphics);
                // Limits output to the piece's destination, (right - left + 1) by (bottom - top +
                // 1) pixels at (x, y) inside the bounds. The whole image is then drawn offset so
                // that the wanted source area lands there.
                graphics.clipRect(super.bounds.left + x, super.bounds.top + y, right - left + 1, bottom - top + 1);
                // In drawRegion's transform codes, 1 flips vertically, 2 mirrors horizontally and
                // 3 rotates 180 degrees, which moves the piece to the far side of the image on
                // that axis. Example: image height 100, top 10 and piece height 20 give 100 - 10 -
                // 20 = 70, so the image is drawn 70 pixels above y.
                switch (GameData.mapControlType(flags)) {
                    case 0:
                        drawFrame(graphics, super.bounds.left + x - left, super.bounds.top + y - top, flags);
                        break;
                    case 1:
                        tmp = super.bounds.top + y - (GameData.images[imageIndex].getHeight() - top - (bottom - top + 1));
                        drawFrame(graphics, super.bounds.left + x - left, tmp, flags);
                        break;
                    case 2:
                        drawFrame(graphics, super.bounds.left + x - (GameData.images[imageIndex].getWidth() - left - (right - left + 1)), super.bounds.top + y - top, flags);
                        break;
                    case 3:
                        tmp = super.bounds.top + y - (GameData.images[imageIndex].getHeight() - top - (bottom - top + 1));
                        drawFrame(graphics, super.bounds.left + x - (GameData.images[imageIndex].getWidth() - left - (right - left + 1)), tmp, flags);
                        break;
                    // Any other transform keeps the unflipped offset.
                    default:
                        drawFrame(graphics, super.bounds.left + x - left, super.bounds.top + y - top, flags);
                }

            }
        }
    }

    private void drawFrame(final Graphics graphics, int x, int y, int flags) {
        // Nothing can show through an empty clip, so both loading and drawing are skipped.
        if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
            return;
        }
        // Images are loaded the first time they are drawn, when the slot is still empty. Without an
        // imageIndex the sprite draws its own image.
        if (imageIndex > -1 && GameData.images[imageIndex] == null) {
            GameData.loadImage(imageIndex, false, null);
        }
        Image source = imageIndex > -1 ? GameData.images[imageIndex] : image;
        int transform = GameData.mapControlType(flags);

        // Without a copy, the shared image is drawn whole with the transform, anchored top-left
        // (anchor 20 is TOP | LEFT).
        if (rgbData == null) {
            graphics.drawRegion(source,
                    0, 0, source.getWidth(), source.getHeight(),
                    transform, x, y, 20);
            return;
        }

        // drawRGB has no transform, so a mirrored or rotated piece draws its ARGB copy as an image.
        if (transform != 0) {
            // A new image is built from the copy on every such draw, with alpha processing turned
            // on.
            graphics.drawRegion(Image.createRGBImage(rgbData, source.getWidth(), source.getHeight(), true),
                    0, 0, source.getWidth(), source.getHeight(), transform, x, y, 20);
        } else {
            // rgbData is read as rows of the source width, so its length must be width times
            // height.
            graphics.drawRGB(rgbData, 0, source.getWidth(), x, y, source.getWidth(), source.getHeight(), true);
        }
    }

    /**
     * Debug text listing the image, frame, opacity, copy and bounds.
     */
    public final String toString() {
        return new StringBuffer().append("adr: ").append(hashCode()).append("; type: ").append(this.getClass()).append("; img: ").append(imageIndex).append("; sprite: ").append(frameIndex).append("; opacity: ").append(opacity).append("; rgbData: ").append(rgbData).append("; bounds: ").append(super.bounds).toString();
    }

}
