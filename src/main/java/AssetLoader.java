import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources, and builds frames from a palette file (*.p: colorCount colours of 4 bytes
 * each, alpha, red, green, blue) and a pixel file (*.d: one palette index a pixel, row by row,
 * frame after frame).
 */
public final class AssetLoader {

    public static final byte[] loadBytes(String name) throws IOException {
        InputStream in = AssetLoader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = in.read()) != -1)
            out.write(read);
        in.close();
        return out.toByteArray();
    }

    /**
     * pixelOffset is where frame 0 starts in pixels and firstColor the palette entry that index 0
     * stands for. transform turns the frame (transform % 4) quarter turns clockwise, after
     * mirroring it left to right when it is 4 or more.
     */
    public static final Image buildImage(int width, int height, int colorCount, byte[] pixels,
            byte[] palette, int pixelOffset, int transform, int frame, int firstColor) {
        int[] colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            int p = (firstColor + i) * 4;
            colors[i] = ((palette[p] & 0xFF) << 24) | ((palette[p + 1] & 0xFF) << 16)
                    | ((palette[p + 2] & 0xFF) << 8) | (palette[p + 3] & 0xFF);
        }
        boolean turned = (transform % 2) == 1;
        int outW = turned ? height : width, outH = turned ? width : height;
        int[] rgb = new int[width * height];
        int start = pixelOffset + frame * width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = transform >= 4 ? width - 1 - x : x, tx, ty;
                switch (transform % 4) {
                    case 1: tx = height - 1 - y; ty = x; break;
                    case 2: tx = width - 1 - x; ty = height - 1 - y; break;
                    case 3: tx = y; ty = width - 1 - x; break;
                    default: tx = x; ty = y;
                }
                rgb[ty * outW + tx] = colors[pixels[start + y * width + sx] & 0xFF];
            }
        }
        return Image.createRGBImage(rgb, outW, outH, true);
    }

}
