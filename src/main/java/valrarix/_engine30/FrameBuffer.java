/*
 * Creates a texture with storage of the given size, attaches it as colour attachment 0 of a new
 * framebuffer and checks that the framebuffer is complete. Rendering into it needs framebufferId
 * bound; sampling it needs bind, and setParams rebinds the texture too.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.IntBuffer;

/**
 * An off-screen draw target: a colour texture attached to a framebuffer object. GLStateManager
 * draws into it after binding framebufferId; bind(gl) binds the texture for sampling.
 */
public class FrameBuffer {
	public final int framebufferId;
	private final int textureId, textureTarget, width, height;

	/**
	 * Leaves framebuffer 0 bound and the new texture bound to textureTarget.
	 */
	public FrameBuffer(GlApi gl, int width, int height, int textureTarget, int format) {
		// A single slot, reused first for the texture name and then for the framebuffer name.
		IntBuffer ids = Utility.createIntBuffer(1);

		this.width = width;
		this.height = height;
		this.textureTarget = textureTarget;

		gl.glGenTextures(1, ids);
		textureId = ids.get(0);
		gl.glBindTexture(textureTarget, textureId);
		// Null pixels allocate storage without uploading data; format serves as both internal and
		// external format, which ES 2 requires to be equal.
		gl.glTexImage2D(textureTarget, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
		// The default minifying filter wants mipmaps, which this texture never has.
		setParams(gl, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

		gl.glGenFramebuffers(1, ids);
		framebufferId = ids.get(0);
		gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, textureTarget, textureId, 0);
		// An incomplete framebuffer is only logged; the object is still built.
		int status = gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			Log2.error("FrameBuffer " + width + "x" + height + " is not complete: 0x" + Integer.toHexString(status));
		}
		// Restores the default framebuffer so later draws are not redirected here.
		gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Sets the minifying and magnifying filter and the s and t wrap mode of the texture; leaves
	 * it bound.
	 */
	public void setParams(GlApi gl, int filter, int wrap) {
		// Texture parameters act on the texture bound to textureTarget, hence the bind first.
		gl.glBindTexture(textureTarget, textureId);
		// Enum values go through the float overload; GL enum values fit exactly in a float.
		gl.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_T, wrap);
	}

	/**
	 * Binds the colour texture to the active texture unit.
	 */
	public void bind(GlApi gl) {
		gl.glBindTexture(textureTarget, textureId);
	}
}
