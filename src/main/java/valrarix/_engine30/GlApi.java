/*
 * Declares the GL ES 2 entry points the engine uses, so callers go through one object that
 * GLStateManager picks, and caches two facts about the context. The texture size limit is static
 * and shared by every instance, while the half-float answer belongs to each instance; reset clears
 * both so the next query asks the current context again.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The OpenGL ES 2 calls the engine makes, in the forms it makes them, plus what it learns of the
 * current context: the texture size limit and whether half-float vertices are taken.
 */
public abstract class GlApi {
	/**
	 * 0 until a context has answered; getMaxTextureSize gives 2048 until then.
	 */
	private static int maxTextureSize = 0;
	/**
	 * Boxed so that null can mean the extensions have not been asked yet.
	 */
	private Boolean halfFloat = null;

	public static int getMaxTextureSize() {
		// Calls GLES20 directly rather than through an instance, so this needs a current context
		// on the calling thread; an answer of 0 leaves the cache empty and the next call asks
		// again.
		if (maxTextureSize == 0) {
			int[] size = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
			maxTextureSize = size[0];
		}
		return maxTextureSize > 0 ? maxTextureSize : 2048;
	}

	public static int getMaxTextureSizeLog2() {
		// Floor of log2: 2048 has 20 leading zeros, giving 11, and 3000 also gives 11.
		return 31 - Integer.numberOfLeadingZeros(getMaxTextureSize());
	}

	/**
	 * The internal formats GL ES 2 takes from a bitmap upload.
	 */
	public static boolean isFormatSupported(int internalFormat) {
		// Sized and compressed formats fall through to false.
		switch (internalFormat) {
			case GLES20.GL_ALPHA:
			case GLES20.GL_LUMINANCE:
			case GLES20.GL_LUMINANCE_ALPHA:
			case GLES20.GL_RGB:
			case GLES20.GL_RGBA:
				return true;
		}
		return false;
	}

	public boolean supportsHalfFloat() {
		if (halfFloat == null) {
			String extensions = glGetString(GLES20.GL_EXTENSIONS);
			// A plain substring test over the extension list; a null list counts as no support and
			// is cached as false.
			halfFloat = extensions != null && extensions.contains("GL_OES_vertex_half_float");
		}
		return halfFloat;
	}

	/**
	 * Forgets what was learnt of the old context.
	 */
	public void reset() {
		// maxTextureSize is static, so this also clears the limit seen by every other GlApi
		// instance.
		maxTextureSize = 0;
		halfFloat = null;
	}

	public abstract void glActiveTexture(int texture);
	public abstract void glAttachShader(int program, int shader);
	public abstract void glBindBuffer(int target, int buffer);
	public abstract void glBindFramebuffer(int target, int framebuffer);
	public abstract void glBindTexture(int target, int texture);
	public abstract void glBlendFunc(int sfactor, int dfactor);
	public abstract void glBufferData(int target, int size, Buffer data, int usage);
	public abstract int glCheckFramebufferStatus(int target);
	public abstract void glClear(int mask);
	public abstract void glClearColor(float red, float green, float blue, float alpha);
	public abstract void glCompileShader(int shader);
	public abstract void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);
	public abstract int glCreateProgram();
	public abstract int glCreateShader(int type);
	public abstract void glDeleteBuffers(int n, IntBuffer buffers);
	public abstract void glDeleteFramebuffers(int n, IntBuffer framebuffers);
	public abstract void glDeleteProgram(int program);
	public abstract void glDeleteShader(int shader);
	public abstract void glDeleteTextures(int n, IntBuffer textures);
	public abstract void glDepthMask(boolean flag);
	public abstract void glDetachShader(int program, int shader);
	public abstract void glDisableVertexAttribArray(int index);
	public abstract void glDrawElements(int mode, int count, int type, int offset);
	public abstract void glEnable(int cap);
	public abstract void glEnableVertexAttribArray(int index);
	public abstract void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
	public abstract void glGenBuffers(int n, IntBuffer buffers);
	public abstract void glGenFramebuffers(int n, IntBuffer framebuffers);
	public abstract void glGenTextures(int n, IntBuffer textures);
	public abstract int glGetAttribLocation(int program, String name);
	public abstract String glGetProgramInfoLog(int program);
	public abstract void glGetProgramiv(int program, int pname, IntBuffer params);
	public abstract String glGetShaderInfoLog(int shader);
	public abstract void glGetShaderiv(int shader, int pname, IntBuffer params);
	public abstract String glGetString(int name);
	public abstract int glGetUniformLocation(int program, String name);
	public abstract void glLinkProgram(int program);
	public abstract void glShaderSource(int shader, String string);
	public abstract void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
	public abstract void glTexParameterf(int target, int pname, float param);
	public abstract void glUniform1f(int location, float x);
	public abstract void glUniform1i(int location, int x);
	public abstract void glUniform3f(int location, float x, float y, float z);
	public abstract void glUniform4f(int location, float x, float y, float z, float w);
	public abstract void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value);
	public abstract void glUseProgram(int program);
	public abstract void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);
	public abstract void glViewport(int x, int y, int width, int height);
}
