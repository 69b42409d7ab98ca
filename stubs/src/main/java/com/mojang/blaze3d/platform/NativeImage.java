// Stand-in for the host (Minecraft 26.1): an image in memory (ARGB pixels), read and written as PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // useCalloc is ignored because Java arrays always start zeroed, whereas the host leaves
        // native memory uninitialised when it is false.
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return x + y * width;
    }

    public int getPixel(int x, int y) { return pixels[index(x, y)]; }

    public void setPixel(int x, int y, int argb) { pixels[index(x, y)] = argb; }

    public void setPixelABGR(int x, int y, int abgr) {
        setPixel(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
    }

    public static NativeImage read(InputStream in) throws IOException {
        // Any format that ImageIO can read is accepted here, whereas the host accepts PNG only.
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Not an image");
        NativeImage img = new NativeImage(src.getWidth(), src.getHeight(), false);
        src.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    @Override public void close() { pixels = null; }
}
