/*
 * Forwards each GlApi call straight to the static GLES20 binding with the same arguments, adding
 * no state or checks. Like GLES20 itself, every method has to run on the thread that holds the
 * current EGL context.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * GlApi through android.opengl.GLES20: every call goes to the GLES20 method of the same name.
 */
public class GL20Impl extends GlApi {
	@Override
	public void glActiveTexture(int texture) {
		// texture is GL_TEXTURE0 plus the unit number, not the bare unit index.
		GLES20.glActiveTexture(texture);
	}

	@Override
	public void glAttachShader(int program, int shader) {
		GLES20.glAttachShader(program, shader);
	}

	@Override
	public void glBindBuffer(int target, int buffer) {
		GLES20.glBindBuffer(target, buffer);
	}

	@Override
	public void glBindFramebuffer(int target, int framebuffer) {
		GLES20.glBindFramebuffer(target, framebuffer);
	}

	@Override
	public void glBindTexture(int target, int texture) {
		GLES20.glBindTexture(target, texture);
	}

	@Override
	public void glBlendFunc(int sfactor, int dfactor) {
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	@Override
	public void glBufferData(int target, int size, Buffer data, int usage) {
		// size is in bytes, and GL copies data during the call, so the caller may refill the
		// buffer afterwards.
		GLES20.glBufferData(target, size, data, usage);
	}

	@Override
	public int glCheckFramebufferStatus(int target) {
		// Returns GL_FRAMEBUFFER_COMPLETE when the bound framebuffer can be drawn to; FrameBuffer
		// logs any other value.
		return GLES20.glCheckFramebufferStatus(target);
	}

	@Override
	public void glClear(int mask) {
		GLES20.glClear(mask);
	}

	@Override
	public void glClearColor(float red, float green, float blue, float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
	}

	@Override
	public void glCompileShader(int shader) {
		GLES20.glCompileShader(shader);
	}

	@Override
	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		// imageSize must equal the byte count the format needs for width x height.
		GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}

	@Override
	public int glCreateProgram() {
		return GLES20.glCreateProgram();
	}

	@Override
	public int glCreateShader(int type) {
		return GLES20.glCreateShader(type);
	}

	@Override
	public void glDeleteBuffers(int n, IntBuffer buffers) {
		GLES20.glDeleteBuffers(n, buffers);
	}

	@Override
	public void glDeleteFramebuffers(int n, IntBuffer framebuffers) {
		GLES20.glDeleteFramebuffers(n, framebuffers);
	}

	@Override
	public void glDeleteProgram(int program) {
		GLES20.glDeleteProgram(program);
	}

	@Override
	public void glDeleteShader(int shader) {
		// A shader still attached to a program is only flagged for deletion until it is detached.
		GLES20.glDeleteShader(shader);
	}

	@Override
	public void glDeleteTextures(int n, IntBuffer textures) {
		GLES20.glDeleteTextures(n, textures);
	}

	@Override
	public void glDepthMask(boolean flag) {
		GLES20.glDepthMask(flag);
	}

	@Override
	public void glDetachShader(int program, int shader) {
		GLES20.glDetachShader(program, shader);
	}

	@Override
	public void glDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
	}

	@Override
	public void glDrawElements(int mode, int count, int type, int offset) {
		// This is the offset form: offset is a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER,
		// not a pointer.
		GLES20.glDrawElements(mode, count, type, offset);
	}

	@Override
	public void glEnable(int cap) {
		GLES20.glEnable(cap);
	}

	@Override
	public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	@Override
	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}

	@Override
	public void glGenBuffers(int n, IntBuffer buffers) {
		GLES20.glGenBuffers(n, buffers);
	}

	@Override
	public void glGenFramebuffers(int n, IntBuffer framebuffers) {
		GLES20.glGenFramebuffers(n, framebuffers);
	}

	@Override
	public void glGenTextures(int n, IntBuffer textures) {
		// Writes n new names into textures, starting at its position.
		GLES20.glGenTextures(n, textures);
	}

	@Override
	public int glGetAttribLocation(int program, String name) {
		// Returns -1 when the linked program has no active attribute of that name.
		return GLES20.glGetAttribLocation(program, name);
	}

	@Override
	public String glGetProgramInfoLog(int program) {
		return GLES20.glGetProgramInfoLog(program);
	}

	@Override
	public void glGetProgramiv(int program, int pname, IntBuffer params) {
		GLES20.glGetProgramiv(program, pname, params);
	}

	@Override
	public String glGetShaderInfoLog(int shader) {
		return GLES20.glGetShaderInfoLog(shader);
	}

	@Override
	public void glGetShaderiv(int shader, int pname, IntBuffer params) {
		GLES20.glGetShaderiv(shader, pname, params);
	}

	@Override
	public String glGetString(int name) {
		return GLES20.glGetString(name);
	}

	@Override
	public int glGetUniformLocation(int program, String name) {
		// Returns -1 when the uniform is absent or unused by the shader, and glUniform calls with
		// -1 are ignored.
		return GLES20.glGetUniformLocation(program, name);
	}

	@Override
	public void glLinkProgram(int program) {
		GLES20.glLinkProgram(program);
	}

	@Override
	public void glShaderSource(int shader, String string) {
		GLES20.glShaderSource(shader, string);
	}

	@Override
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		// A null pixels buffer allocates storage without filling it.
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}

	@Override
	public void glTexParameterf(int target, int pname, float param) {
		GLES20.glTexParameterf(target, pname, param);
	}

	@Override
	public void glUniform1f(int location, float x) {
		GLES20.glUniform1f(location, x);
	}

	@Override
	public void glUniform1i(int location, int x) {
		GLES20.glUniform1i(location, x);
	}

	@Override
	public void glUniform3f(int location, float x, float y, float z) {
		GLES20.glUniform3f(location, x, y, z);
	}

	@Override
	public void glUniform4f(int location, float x, float y, float z, float w) {
		GLES20.glUniform4f(location, x, y, z, w);
	}

	@Override
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
		// ES 2 requires transpose to be false, which matches the column-major storage of Matrix2.
		GLES20.glUniformMatrix4fv(location, count, transpose, value);
	}

	@Override
	public void glUseProgram(int program) {
		GLES20.glUseProgram(program);
	}

	@Override
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
		// offset is a byte offset into whatever buffer is bound to GL_ARRAY_BUFFER at the time of
		// the call; that binding is captured for this attribute.
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
	}

	@Override
	public void glViewport(int x, int y, int width, int height) {
		GLES20.glViewport(x, y, width, height);
	}
}
