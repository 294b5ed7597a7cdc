/*
 * Loads named images into OpenGL textures through GlApi and keeps a map from each name to a
 * TextureInfo holding its GL id, target and sizes. loadTexture creates and binds a GL texture name
 * and sets its filtering and wrapping. It then picks a source by resource lookup: a "_dds" raw
 * resource, a "_etc1" raw resource, a drawable, or a raw TGA. If none exists, it tries a cached
 * copy in app storage, then a file path, then assets, and uploads an 8x8 pattern if all fail.
 * Bitmaps are sub-sampled on decode and rescaled before upload. getTexture caches the last lookup
 * and loads unknown names on demand, and copyImageToCache writes the JPEG and size file that
 * loadCachedBitmap reads back.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.opengl.ETC1Util;
import android.opengl.GLUtils;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class TextureManager {

  /**
   * Holds one entry per name that went through loadTexture, including names that fell back to the
   * default pattern, so a failed name is never retried until it is unloaded.
   */
  private HashMap<String, TextureInfo> textures;
  private Context context;
  /**
   * Used as the package argument of every getIdentifier lookup in loadTexture.
   */
  private String packageName;

  public TextureManager (Context context) {
    textures = new HashMap<String, TextureInfo>();
    this.context = context;
    packageName = context.getPackageName();
  }

  /**
   * Tries 1, 2, 4 and so on up to 2^maxExponent and keeps the one closest to size. Because the
   * comparison is strict, a tie keeps the smaller power: 300 gives 256, and 384 (128 from both 256
   * and 512) also gives 256. A size of 0 returns 0, and sizes past the largest power return that
   * power.
   */
  private static int nearestPowerOfTwo (int size) {
    int closestPow = 0;
    int testPow = 1;
    int maxExponent = GlApi.getMaxTextureSizeLog2();

    for (int i = 0; i <= maxExponent; i++) {
      if (Math.abs(size - testPow) < Math.abs(size - closestPow)) {
          closestPow = testPow;
      }
      testPow *= 2;
    }

    return closestPow;
  }

  /**
   * The path is a file path. The image is decoded twice: once for bounds only, then for pixels
   * with a sample size. The result is turned to match its EXIF orientation. Returns null when the
   * bounds pass gives a zero width or height.
   */
  public static Bitmap loadScaledBitmap (Context context, String path) {
    // Look at image size
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;  // Avoid loading image contents
    BitmapFactory.decodeFile(path, options);
    String logMessage = "  - ";

    if (options.outWidth == 0 || options.outHeight == 0) {
      // Error parsing file
      return null;
    }

    // Find a power of 2 which divides into the current image size and is within the maximum texture size
    int size = 1;

    // Only the longer side is checked, doubling the sample size until it fits the GL maximum: 5000
    // wide with a maximum of 2048 goes 5000, 2500, then 1250 at size 4.
    if (options.outWidth > options.outHeight) {
      while (options.outWidth / size > GlApi.getMaxTextureSize()) {
        size *= 2;
      }
    } else {
      while (options.outHeight / size > GlApi.getMaxTextureSize()) {
        size *= 2;
      }
    }

    if (size > 1) {
      logMessage += "Reduced for glMaxTextureSize: " + size + " - ";
    }

    // The size then doubles until the decoded area is at most 1,048,576 pixels, as the decoder
    // rounds a sample size down to a power of two. For 4000x3000 it goes 2 (3M), then 4 (1000x750).
    int maxTextureSampleSize = size;

    // Continue to increase the size until we are using desirable amount of memory
    while (options.outWidth / size * (options.outHeight / size) > (1024 * 1024)) {
      size *= 2;
    }

    if (size != maxTextureSampleSize) {
      logMessage += "Reduced for overall size: " + size + " - ";
    }

    // Now load the full image at the correct size
    options.inJustDecodeBounds = false;
    // Every value reaching inSampleSize is a power of two, since size starts at 1 and only
    // doubles.
    options.inSampleSize = size;
    Bitmap ret = BitmapFactory.decodeFile(path, options);

    // Read metadata of image
    int orientation = 1;
    Matrix mOrientation = new Matrix();

    try {
      ExifInterface ei = new ExifInterface(path);
      // If the tag is absent, the ORIENTATION_NORMAL fallback applies. If ExifInterface throws,
      // orientation keeps its initial 1, and both cases end in the default branch with an identity
      // matrix.
      orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (Exception e) {
      logMessage += "No EXIF data";
    }

    // Only the two flips and three rotations change the matrix. Every other EXIF value, such as
    // transpose, leaves the image as decoded.
    switch(orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        mOrientation.postScale(-1, 1);
        logMessage += "EXIF orientation: FLIP_HORIZONTAL";
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        mOrientation.postScale(1, -1);
        logMessage += "EXIF orientation: FLIP_VERTICAL";
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        mOrientation.postRotate(180);
        logMessage += "EXIF orientation: ROTATE_180";
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        mOrientation.postRotate(270);
        logMessage += "EXIF orientation: ROTATE_270";
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        mOrientation.postRotate(90);
        logMessage += "EXIF orientation: ROTATE_90";
        break;
      default:
        logMessage += "EXIF orientation: " + orientation;
    }

    Log2.debug(logMessage);
    // Applies the matrix with filtering on. For ROTATE_90 and ROTATE_270, the returned bitmap has
    // width and height swapped.
    return Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), mOrientation, true);
  }

  /**
   * With enforcePowerOfTwo, the longer side goes to its nearest power of two and the other side is
   * scaled by the same ratio and then rounded too. For 1000x750: width 1024, height 1024/1000*750
   * = 768, and 768 ties between 512 and 1024, giving 1024x512. Without it, only a side over the GL
   * maximum is capped, keeping the aspect ratio. Odd sides then drop by one: 3000x2000 with a
   * maximum of 2048 gives 2048x1365, then 2048x1364.
   */
  private static Bitmap scaleBitmap (Bitmap tmp, boolean enforcePowerOfTwo) {
    int width = tmp.getWidth();
    int height = tmp.getHeight();
    int newWidth;
    int newHeight;

    if (enforcePowerOfTwo) {
      if (width > height) {
        newWidth = nearestPowerOfTwo(width);
        newHeight = (int) ((float) newWidth / (float) width * (float) height);
        newHeight = nearestPowerOfTwo(newHeight);
      } else {
        newHeight = nearestPowerOfTwo(height);
        newWidth = (int) ((float) newHeight / (float) height * (float) width);
        newWidth = nearestPowerOfTwo(newWidth);
      }
    } else {
      // Only want to scale if it's larger than the max texture size
      int maxSize = GlApi.getMaxTextureSize();
      newWidth = width;
      newHeight = height;

      if (width >= height && width > maxSize) {
        // Landscape orientation:
        newWidth = maxSize;
        newHeight = (int) ((float) newWidth / (float) width * (float) height);
      } else if (height > width && height > maxSize) {
        // Portrait orientation:
        newHeight = maxSize;
        newWidth = (int) ((float) newHeight / (float) height * (float) width);
      }

      // Round width and height down to even numbers
      if (newWidth % 2 != 0) {
        newWidth--;
      }

      if (newHeight % 2 != 0) {
        newHeight--;
      }
    }

    // Scale the image if needed
    if (newWidth != width || newHeight != height) {
        Log2.debug("  - scaling image to " + newWidth + " x " + newHeight + " (original " + width + " x " + height + ")");
        Bitmap scaled = Bitmap.createScaledBitmap(tmp, newWidth, newHeight, true);
        tmp.recycle();
        tmp = scaled;
    } else {
        Log2.debug("  - loading image at " + newWidth + " x " + newHeight);
    }

    return tmp;
  }

  // Fills the texture with an 8x8 RGB pattern of diagonal red, green, blue and yellow stripes
  private void loadDefaultTexture (GlApi gl, int id, int type, int[] textureSize) {
    int width = 8;
    int height = 8;
    byte[] pixels = {
      127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0,
      0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0,
      0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0,
      127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127,

      127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0,
      0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0,
      0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0,
      127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127
    };

    // GL reads pixel data from native memory, hence a direct buffer, rewound so the upload starts
    // at the first byte.
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pixels.length);
    byteBuffer.order(ByteOrder.nativeOrder());
    byteBuffer.put(pixels);
    byteBuffer.position(0);

    // Uploads level 0 into whatever texture is bound to the target; loadTexture binds the new id
    // before calling this.
    gl.glTexImage2D(type, 0, GL10.GL_RGB, width, height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, byteBuffer);

    textureSize[0] = width;
    textureSize[1] = height;
  }

  /**
   * resourceName is a file path handed to loadScaledBitmap. The app-private file fileName receives
   * the power-of-two image as a quality-95 JPEG, and fileName + "_size" receives two ints and a
   * float. Those sizes are taken after sub-sampling and EXIF turning but before power-of-two
   * scaling. Returns false when the image can't be decoded or a write throws.
   */
  public static boolean copyImageToCache (Context context, String resourceName, String fileName) {
    Log2.info("copyImageToCache: " + resourceName + " --> " + fileName);
    Bitmap bitmap = loadScaledBitmap(context, resourceName);

    if (bitmap == null) {
      Log2.info("  - bitmap was null!");
      return false;
    }

    // Save image size for later
    int imageWidth = bitmap.getWidth();
    int imageHeight = bitmap.getHeight();
    float imageAspectRatio = (float) imageWidth / (float) imageHeight;

    isPowerOfTwo(bitmap);

    // Scale the image to power-of-two dimensions
    Bitmap scaledBitmap = scaleBitmap(bitmap, true /* always enforce power-of-two */);
    boolean success = false;
    FileOutputStream outputStream = null, sizeOutputStream = null;

    try {
      outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
      outputStream.close();
      Log2.info("  - bitmap copied");
      // The size file is written only after the image file closes without error. loadCachedBitmap
      // reads back the two ints in this order.
      sizeOutputStream = context.openFileOutput(fileName + "_size", Context.MODE_PRIVATE);
      DataOutputStream dataOutputStream = new DataOutputStream(sizeOutputStream);
      dataOutputStream.writeInt(imageWidth);
      dataOutputStream.writeInt(imageHeight);
      dataOutputStream.writeFloat(imageAspectRatio);
      dataOutputStream.close();
      Log2.info("  - bitmap size cached");
      Log2.info("  - success!");
      scaledBitmap.recycle();
      success = true;
    } catch (Exception e) {
      e.printStackTrace();
      Log2.info("  - ERROR: Failed to copy image!");
      // On failure both streams are closed through the helper, which ignores null streams, so a
      // failure while opening the first file is handled too.
      close(outputStream);
      close(sizeOutputStream);
      scaledBitmap.recycle();
    }

    return success;
  }

  /**
   * Tests both sides against 2, 4, and so on up to 4096 (twelve doublings). A side of 1 or one
   * above 4096 counts as not a power of two.
   */
  private static boolean isPowerOfTwo (Bitmap bitmap) {
    int x = bitmap.getWidth();
    int y = bitmap.getHeight();
    int testx = 2;
    int testy = 2;
    boolean pow2x = false;
    boolean pow2y = false;

    for (int i = 0; i < 12; i++) {
      if (x == testx) {
        pow2x = true;
      }
      if (y == testy) {
        pow2y = true;
      }
      testx *= 2;
      testy *= 2;
    }
    
    return pow2x && pow2y;
  }

  /**
   * Accepts null and swallows any exception from close.
   */
  private static void close (java.io.Closeable stream) {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception e) {
      // Unable to close the stream
    }
  }

  /**
   * A raw resource is always treated as TGA data. Failing to open it returns false, and decode
   * errors are handled inside loadTgaStream.
   */
  private boolean loadRawResource (GlApi gl, int id, int type, int[] textureSize, int[] originalSize) {
    try {
      InputStream is = context.getResources().openRawResource(id);
      return loadTgaStream(gl, is, type, textureSize, originalSize);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * The compressed data is copied into tex before the stream is closed, so the upload needs only
   * tex. It goes to level 0 of GL_TEXTURE_2D in the format tex reports, and original size equals
   * texture size.
   */
  private boolean loadCompressedResource (GlApi gl, int id, int[] textureSize, int[] originalSize) {
    InputStream is = context.getResources().openRawResource(id);
    CompressedTexture tex = CompressedTextureLoader.load(is);
    close(is);

    if (tex == null) {
      return false;
    }

    ByteBuffer byteBuffer = Utility.allocateByteBuffer(tex.data.length);
    byteBuffer.put(tex.data);
    byteBuffer.position(0);
    gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, 0, tex.getFormat(), tex.width, tex.height, 0, tex.data.length, byteBuffer);
    textureSize[0] = tex.width;
    textureSize[1] = tex.height;
    originalSize[0] = tex.width;
    originalSize[1] = tex.height;
    return true;
  }

  /**
   * Decodes a drawable resource with dithering off and closes the stream whether or not decoding
   * throws. A null bitmap makes uploadBitmap return false.
   */
  private boolean loadStreamBitmap (GlApi gl, int id, int[] textureSize, int[] originalSize, boolean useMipMaps, boolean enforcePowerOfTwo) {
    InputStream is = context.getResources().openRawResource(id);
    Bitmap tmp;

    try {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inDither = false;
      tmp = BitmapFactory.decodeStream(is, null, opts);
    } finally {
      try {
        is.close();
      } catch(Exception e) {
        // Unable to close input stream
        Log2.info(" - ERROR: failed at BitmapFactory.decodeStream!");
      }
    }

    // The result is true whenever a bitmap was decoded, and loadTexture takes that as mipmaps
    // having been uploaded.
    boolean success = uploadBitmap(gl, tmp, textureSize, originalSize, useMipMaps, enforcePowerOfTwo);

    if (tmp != null) {
      tmp.recycle();
    }

    return success;
  }

  /**
   * originalSize gets the decoded size. textureSize gets the size after scaling and any format
   * conversion, which is the size GL actually receives.
   */
  private boolean uploadBitmap (GlApi gl, Bitmap tmp, int[] textureSize, int[] originalSize, boolean useMipMaps, boolean enforcePowerOfTwo) {
    if (tmp == null) {
      Log2.debug(" - bitmap was null!");
      return false;
    }

    originalSize[0] = tmp.getWidth();
    originalSize[1] = tmp.getHeight();
    tmp = scaleBitmap(tmp, enforcePowerOfTwo);

    // The format is read before any conversion. The mipmap loop compares against this value, not
    // against the format actually uploaded.
    int format = GLUtils.getInternalFormat(tmp);

    // Bitmaps in a format GlApi rejects are copied to ARGB_8888 before upload.
    if (!GlApi.isFormatSupported(format)) {
      tmp = tmp.copy(Bitmap.Config.ARGB_8888, false);
      Log2.debug(String.format(" - unsupported format (0x%x) converted to RGBA.", format));
    }

    textureSize[0] = tmp.getWidth();
    textureSize[1] = tmp.getHeight();

    // actually send the bitmap to OpenGL
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tmp, 0);

    // Load mipmaps
    if (useMipMaps) {
      Log2.debug("  - Using mipmaps");
      int width = tmp.getWidth();
      int height = tmp.getHeight();
      int level = 1;

      // Halves both sides per level, a side stopping at 1, until both reach 1: 256x64 uploads
      // levels 1 to 8, down to 1x1.
      while (width > 1 || height > 1) {
        width = Math.max(1, width / 2);
        height = Math.max(1, height / 2);
        // Each level is scaled from the previous level, not from the level-0 image.
        tmp = Bitmap.createScaledBitmap(tmp, width, height, true);

        // When level 0 was RGBA and scaling produced another internal format, the level is copied
        // back to ARGB_8888 so all levels share one format.
        if (format != GLUtils.getInternalFormat(tmp) && format == GL10.GL_RGBA) {
          tmp = tmp.copy(Bitmap.Config.ARGB_8888, false);
        }

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, tmp, 0);
        level++;
      }
    }

    return true;
  }

  /**
   * 8 bits per pixel upload as luminance, 24 as RGB, and anything else as RGBA. On an exception,
   * false is returned and the sizes are left as they were. The stream is closed.
   */
  private boolean loadTgaStream (GlApi gl, InputStream inputStream, int type, int[] textureSize, int[] originalSize) {
    boolean success = true;

    try {
      TgaDecoder decoder = new TgaDecoder();
      BufferChunk data = decoder.decode(inputStream);

      if (data.bitsPerPixel == 8) {
        gl.glTexImage2D(type, 0, GL10.GL_LUMINANCE, data.width, data.height, 0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE, data.pixels);
      } else if (data.bitsPerPixel == 24) {
        gl.glTexImage2D(type, 0, GL10.GL_RGB, data.width, data.height, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, data.pixels);
      } else {
        gl.glTexImage2D(type, 0, GL10.GL_RGBA, data.width, data.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data.pixels);
      }

      textureSize[0] = data.width;
      textureSize[1] = data.height;
      originalSize[0] = data.width;
      originalSize[1] = data.height;
    } catch (Exception e) {
      success = false;
    } finally {
      close(inputStream);
    }

    return success;
  }

  /**
   * Tries name.tga, then name_etc1.pkm, in assets. An asset that can't be opened throws and moves
   * on to the next candidate; one that opens gives its loader's result.
   */
  private boolean loadAssetTexture (GlApi gl, String name, int type, int[] textureSize, int[] originalSize) {
    try {
      // Try loading raw TGA from assets directory
      InputStream is = context.getResources().getAssets().open(name + ".tga");
      return loadTgaStream(gl, is, type, textureSize, originalSize);
    } catch (Exception e) {
      // No luck, keep looking
    }

    try {
      // Try loading ETC1 texture from assets directory
      InputStream is = context.getResources().getAssets().open(name + "_etc1" + ".pkm");
      return loadEtc1Stream(gl, is, type, textureSize, originalSize);
    } catch (Exception e) {
      // No luck, keep looking
      return false;
    }
  }

  /**
   * name is a file path. originalSize is the size after sub-sampling and EXIF turning in
   * loadScaledBitmap, not the file's stored dimensions.
   */
  private boolean loadFileBitmap (GlApi gl, String name, int[] textureSize, int[] originalSize, boolean enforcePowerOfTwo) {
    Bitmap tmp = loadScaledBitmap(context, name);

    if (tmp != null) {
      originalSize[0] = tmp.getWidth();
      originalSize[1] = tmp.getHeight();
      tmp = scaleBitmap(tmp, enforcePowerOfTwo);
      textureSize[0] = tmp.getWidth();
      textureSize[1] = tmp.getHeight();
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tmp, 0);
      tmp.recycle();
      return true;
    }

    return false;
  }

  /**
   * Only called once getIdentifier has found the resource, and loadEtc1Stream closes the stream.
   */
  private boolean loadEtc1Resource (GlApi gl, int id, int type, int[] textureSize, int[] originalSize) {
    return loadEtc1Stream(gl, context.getResources().openRawResource(id), type, textureSize, originalSize);
  }

  /**
   * ETC1Util needs API level 8; older systems go through Etc1Loader with the same arguments. The
   * stream is closed.
   */
  private boolean loadEtc1Stream (GlApi gl, InputStream inputStream, int type, int[] textureSize, int[] originalSize) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        Etc1Image image = Etc1Loader.createTexture(inputStream);
        Etc1Loader.loadTexture(type, 0, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, image);
        textureSize[0] = image.getWidth();
        textureSize[1] = image.getHeight();
        originalSize[0] = image.getWidth();
        originalSize[1] = image.getHeight();
      } else {
        ETC1Util.ETC1Texture tmp = ETC1Util.createTexture(inputStream);
        // Border 0; GL_RGB and GL_UNSIGNED_BYTE are the fallback format ETC1Util decodes to when
        // the device lacks ETC1 support.
        ETC1Util.loadTexture(type, 0, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, tmp);
        textureSize[0] = tmp.getWidth();
        textureSize[1] = tmp.getHeight();
        originalSize[0] = tmp.getWidth();
        originalSize[1] = tmp.getHeight();
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      close(inputStream);
    }

    return false;
  }

  /**
   * name is a file in app-private storage, as written by copyImageToCache. A missing image file or
   * an undecodable one returns false with the sizes untouched.
   */
  private boolean loadCachedBitmap (GlApi gl, String name, int[] textureSize, int[] originalSize, boolean enforcePowerOfTwo) {
    Bitmap bitmap;

    try {
      InputStream imageStream = context.openFileInput(name);
      bitmap = BitmapFactory.decodeStream(imageStream, null, null);
      close(imageStream);
      if (bitmap == null) {
        return false;
      }

      try {
        FileInputStream inputStream = context.openFileInput(name + "_size");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Reads only the two ints. The aspect-ratio float that copyImageToCache writes after them
        // is left unread.
        originalSize[0] = dataInputStream.readInt();
        originalSize[1] = dataInputStream.readInt();
        dataInputStream.close();
      } catch (Exception e) {
        // No cached size, use the bitmap's own size
        originalSize[0] = bitmap.getWidth();
        originalSize[1] = bitmap.getHeight();
      }
    } catch (Exception e) {
      return false;
    }

    bitmap = scaleBitmap(bitmap, enforcePowerOfTwo);
    textureSize[0] = bitmap.getWidth();
    textureSize[1] = bitmap.getHeight();
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    bitmap.recycle();
    return true;
  }

  /**
   * Parallel to cubeMapFaces, index for index: "_f" pairs with +Z, "_b" with -Z, "_l" with -X,
   * "_r" with +X, "_u" with +Y, and "_d" with -Y.
   */
  private static final String[] faceSuffixes = new String[] {
    "_f", "_b", "_l", "_r", "_u", "_d"
  };

  private static final int[] cubeMapFaces = new int[] {
    GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,
    GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
    GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
    GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
    GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,
    GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y
  };

  /**
   * Goes through getTexture, so an unknown name is loaded first, with preloadTexture's settings.
   */
  public int getTextureId (GlApi gl, String name) {
    return getTexture(gl, name).id;
  }

  public synchronized int loadTexture (GlApi gl, String name, boolean mipmap) {
    return loadTexture(gl, name, mipmap, false);
  }

  /**
   * Returns a GL id even when every source fails, since the default pattern is then used. For a
   * name already in the map, the existing id comes back and the new mipmap and clampToEdge
   * arguments are ignored.
   */
  public synchronized int loadTexture (GlApi gl, String name, boolean mipmap, boolean clampToEdge) {
    if (isLoaded(name)) {
      Log2.debug("TextureManager already loaded " + name);
      return getTextureId(gl, name);
    }

    Log2.debug("TextureManager reading " + name);
    Resources resources = context.getResources();

    // Create a new texture
    ByteBuffer temp = ByteBuffer.allocateDirect(4);
    temp.order(ByteOrder.nativeOrder());
    IntBuffer texBuf = temp.asIntBuffer();
    gl.glGenTextures(1, texBuf);
    int id = texBuf.get(0);
    // The texture must be bound before the parameter calls and the loaders, since they all act on
    // the texture bound to GL_TEXTURE_2D.
    gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
    int type = GL10.GL_TEXTURE_2D;

    // Set filtering
    if (mipmap) {
      gl.glTexParameterf(type, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
    } else {
      gl.glTexParameterf(type, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    }

    gl.glTexParameterf(type, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

    // Set wrapping mode
    if (clampToEdge) {
      gl.glTexParameterf(type, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(type, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    } else {
      gl.glTexParameterf(type, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
      gl.glTexParameterf(type, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
    }

    // Try to find raw texture resources
    int drawableId = resources.getIdentifier(name, "drawable", packageName);
    int rawId = resources.getIdentifier(name, "raw", packageName);
    int etc1Id = resources.getIdentifier(name + "_etc1", "raw", packageName);
    int ddsId = resources.getIdentifier(name + "_dds", "raw", packageName);
    int[] textureSize = new int[2];
    int[] originalSize = new int[2];

    // Load raw texture data
    boolean success;
    boolean mipmapsUploaded = false;

    if (ddsId != 0) {
      success = loadCompressedResource(gl, ddsId, textureSize, originalSize);
    } else if (etc1Id != 0) {
      success = loadEtc1Resource(gl, etc1Id, type, textureSize, originalSize);
    } else if (drawableId != 0) {
      success = mipmapsUploaded = loadStreamBitmap(gl, drawableId, textureSize, originalSize, mipmap, !clampToEdge);  // Enforce power-of-two if repeating edges
    } else if (rawId != 0) {
      success = loadRawResource(gl, rawId, type, textureSize, originalSize);
    } else {
      // Fall back to the cached copy, then the file itself, then assets
      success = loadCachedBitmap(gl, name, textureSize, originalSize, !clampToEdge);
      if (!success) {
        // The same name is now tried as a file path, and after that as an asset base name.
        success = loadFileBitmap(gl, name, textureSize, originalSize, !clampToEdge);
      }
      if (!success) {
        success = loadAssetTexture(gl, name, type, textureSize, originalSize);
      }
    }

    // Only a drawable uploads mipmap levels; a texture with level 0 alone needs a filter without them.
    if (mipmap && !mipmapsUploaded) {
      gl.glTexParameterf(type, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    }

    if (success) {
      TextureInfo texInfo = new TextureInfo(id, type, textureSize[0], textureSize[1], originalSize[0], originalSize[1]);
      textures.put(name, texInfo);
    } else {
      Log2.info(" - ERROR: failed to read " + name + ", using default image");
      // The pattern goes into the texture still bound from above, so the id returned is the same
      // either way.
      loadDefaultTexture(gl, id, type, textureSize);
      TextureInfo texInfo = new TextureInfo(id, type, textureSize[0], textureSize[1], textureSize[0], textureSize[1]);  // Scaled size equals original size
      textures.put(name, texInfo);
    }

    return id;
  }

  public synchronized void unloadAll (GlApi gl) {
    // The keys are copied to an array first, because unloadTexture removes entries and removing
    // from the map while iterating its key set would throw.
    Object[] names = textures.keySet().toArray();

    for (int i = 0; i < names.length; i++) {
      unloadTexture(gl, (String) names[i]);
    }
    // Also cleared when the map was already empty and unloadTexture never ran.
    lastName = null;
  }

  public boolean isLoaded (String name) {
    return textures.containsKey(name);
  }

  public TextureInfo getTexture (GlApi gl, String name) {
    // Compares references, so only the very same String instance hits the cache; an equal but
    // distinct string goes through the map.
    if (lastName == name) {
      // Return cached texture without HashMap lookup
      return lastTexture;
    }

    TextureInfo t = textures.get(name);

    if (t != null) {
      lastTexture = t;
      lastName = name;
    } else {
      Log2.debug("TextureManager couldn't find texture: " + name + ", attempting load...");
      // Loading always registers the name, falling back to the default pattern, so t is non-null
      // afterwards. The last-lookup cache is not updated on this path.
      preloadTexture(gl, name);
      t = textures.get(name);
    }

    return t;
  }

  /**
   * The last successful lookup. unloadTexture and unloadAll reset lastName so a removed entry is
   * never returned.
   */
  private String lastName = null;
  private TextureInfo lastTexture = null;

  public void bindTexture (GlApi gl, String name) {
    TextureInfo t = getTexture(gl, name);
    // Binds to the target stored with the texture rather than assuming GL_TEXTURE_2D.
    gl.glBindTexture(t.type, t.id);
  }

  /**
   * Deletes the GL texture name, then drops the entry and the last-lookup cache. Returns false for
   * an unknown name.
   */
  public synchronized boolean unloadTexture (GlApi gl, String name) {
    if (isLoaded(name) == false) {
      Log2.debug("TextureManager doesn't need to unload " + name);
      return false;
    }

    Log2.debug("TextureManager unloading " + name);
    // Destroy textures
    int textureId = textures.get(name).id;

    // Same native-order direct buffer as in loadTexture, rewound so glDeleteTextures reads the id
    // just put.
    ByteBuffer temp = ByteBuffer.allocateDirect(4);
    temp.order(ByteOrder.nativeOrder());
    IntBuffer buf = temp.asIntBuffer();
    buf.put(textureId);
    buf.position(0);
    gl.glDeleteTextures(1, buf);

    textures.remove(name);
    lastName = null;
    return true;
  }

  /**
   * Loads without mipmaps and with repeat wrapping, so bitmap sources are forced to power-of-two
   * sizes.
   */
  public synchronized int preloadTexture (GlApi gl, String name) {
    return loadTexture(gl, name, false, false);
  }
}
