// Stands in for the phone's GPU: a Robolectric shadow of android.opengl.GLES20, and of GLUtils.texImage2D
// as Utils (robolectric.properties: shadows=valrarix.stubs.ShadowGLES20,valrarix.stubs.ShadowGLES20$Utils)
// answering what GL20Impl asks by bookkeeping: object names, shader sources, compile and link status,
// locations from the linked sources' declarations, texture sizes, mip levels and completeness,
// framebuffer status. Each glDrawElements is kept as a Draw; endFrame() (the EGL stand-in's
// swap) closes a frame. Calls not shadowed (glClear, glViewport, vertex arrays...) stay no-ops.
package valrarix.stubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * All state is static and guarded by the class lock: the render thread writes, a test thread reads.
 * Robolectric runs @Resetter methods of its own shadows only, so reset() is called by the EGL
 * stand-in when a display is initialised, and by tests that call GLES20 without EGL.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
	/** One glDrawElements with the state in force. textures[unit] = texture id (0 = none). */
	public static final class Draw {
		public final int program, framebuffer, blendSrc, blendDst, mode, count;
		public final boolean blend;
		public final int[] textures;
		public final Map<String, float[]> uniforms;

		Draw(Program p, int count, int mode) {
			program = p.id; framebuffer = boundFramebuffer; blend = caps.contains(GLES20.GL_BLEND);
			blendSrc = ShadowGLES20.blendSrc; blendDst = ShadowGLES20.blendDst;
			this.count = count; this.mode = mode; textures = units.clone();
			uniforms = new HashMap<String, float[]>();
			for (Map.Entry<String, Integer> e : p.uniforms.entrySet()) {
				float[] v = p.values.get(e.getValue());
				if (v != null) uniforms.put(e.getKey(), v.clone());
			}
		}
	}

	static final class Shader {
		final int type; String source = ""; boolean compiled; String log = "";
		Shader(int type) { this.type = type; }
	}

	static final class Program {
		final int id; final List<Integer> attached = new ArrayList<Integer>();
		boolean linked; String log = "";
		final Map<String, Integer> attributes = new HashMap<String, Integer>(), uniforms = new HashMap<String, Integer>();
		final Map<Integer, float[]> values = new HashMap<Integer, float[]>();
		Program(int id) { this.id = id; }
	}

	private static final Pattern DECL = Pattern.compile("\\b(attribute|uniform)\\s+([^;{}]+);");
	private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(");

	private static int nextName, frames, activeUnit, program, boundFramebuffer, blendSrc, blendDst;
	private static int[] units;
	private static final Map<Integer, Shader> shaders = new HashMap<Integer, Shader>();
	private static final Map<Integer, Program> programs = new HashMap<Integer, Program>();
	private static final Map<Integer, int[]> textures = new HashMap<Integer, int[]>(); // {width, height, format, min filter, mask of levels}
	private static final Map<Integer, Integer> framebuffers = new HashMap<Integer, Integer>(); // -> colour texture
	private static final HashSet<Integer> buffers = new HashSet<Integer>(), caps = new HashSet<Integer>();
	private static List<Draw> frame, lastFrame;

	static { reset(); }

	public static synchronized void reset() {
		nextName = 1; frames = 0; activeUnit = 0; program = 0; boundFramebuffer = 0;
		blendSrc = GLES20.GL_ONE; blendDst = GLES20.GL_ZERO; units = new int[8];
		shaders.clear(); programs.clear(); textures.clear(); framebuffers.clear(); buffers.clear(); caps.clear();
		frame = new ArrayList<Draw>(); lastFrame = new ArrayList<Draw>();
	}

	// ---- read access for tests and the start

	/** Ends the current frame (the EGL stand-in calls this on each swap). */
	public static synchronized void endFrame() {
		lastFrame = frame;
		frame = new ArrayList<Draw>();
		frames++;
	}

	public static synchronized int frames() { return frames; }

	public static synchronized List<Draw> lastFrame() { return new ArrayList<Draw>(lastFrame); }

	/** {width, height} of a texture's level 0, or null for no such texture. */
	public static synchronized int[] textureSize(int id) {
		int[] t = textures.get(id);
		return t == null ? null : new int[] { t[0], t[1] };
	}

	/** Whether GL can sample a texture: level 0, and with a mipmap min filter (GL's default) every level down to 1x1. */
	public static synchronized boolean complete(int id) {
		int[] t = textures.get(id);
		if (t == null || (t[4] & 1) == 0) return false;
		if (t[3] == GLES20.GL_NEAREST || t[3] == GLES20.GL_LINEAR) return true;
		int levels = 32 - Integer.numberOfLeadingZeros(Math.max(t[0], t[1]));
		return t[4] == (1 << levels) - 1;
	}

	// ---- objects

	/** kind: 0 textures, 1 buffers, 2 framebuffers. */
	private static void gen(int n, IntBuffer out, int kind) {
		for (int i = 0; i < n; i++) {
			int id = nextName++;
			if (kind == 0) textures.put(id, new int[5]); else if (kind == 1) buffers.add(id); else framebuffers.put(id, 0);
			out.put(out.position() + i, id);
		}
	}

	/** Deleting a bound texture or framebuffer binds 0 in its place, as GL does. */
	private static void delete(int n, IntBuffer in, int kind) {
		for (int i = 0; i < n; i++) {
			int id = in.get(in.position() + i);
			if (kind == 0) {
				textures.remove(id);
				for (int u = 0; u < units.length; u++) if (units[u] == id) units[u] = 0;
			} else if (kind == 1) buffers.remove(id);
			else if (framebuffers.remove(id) != null && boundFramebuffer == id) boundFramebuffer = 0;
		}
	}

	@Implementation protected static synchronized void glGenTextures(int n, IntBuffer t) { gen(n, t, 0); }
	@Implementation protected static synchronized void glGenBuffers(int n, IntBuffer b) { gen(n, b, 1); }
	@Implementation protected static synchronized void glGenFramebuffers(int n, IntBuffer f) { gen(n, f, 2); }
	@Implementation protected static synchronized void glDeleteTextures(int n, IntBuffer t) { delete(n, t, 0); }
	@Implementation protected static synchronized void glDeleteBuffers(int n, IntBuffer b) { delete(n, b, 1); }
	@Implementation protected static synchronized void glDeleteFramebuffers(int n, IntBuffer f) { delete(n, f, 2); }

	@Implementation
	protected static synchronized void glActiveTexture(int texture) {
		if (texture >= GLES20.GL_TEXTURE0 && texture < GLES20.GL_TEXTURE0 + units.length) activeUnit = texture - GLES20.GL_TEXTURE0;
	}

	@Implementation
	protected static synchronized void glBindTexture(int target, int texture) {
		if (texture != 0 && !textures.containsKey(texture)) textures.put(texture, new int[5]);
		units[activeUnit] = texture;
	}

	@Implementation
	protected static synchronized void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		int[] t = textures.get(units[activeUnit]);
		if (t == null) return;
		// A level above 0 whose size is not its level-0 size halved (at least 1) is dropped here,
		// and the target and pixels are ignored; GL stores a level of any size it is given, and
		// only the texture's completeness suffers.
		if (level == 0) { t[0] = width; t[1] = height; t[2] = internalformat; t[4] = 1; }
		else if (width == Math.max(1, t[0] >> level) && height == Math.max(1, t[1] >> level)) t[4] |= 1 << level;
	}

	@Implementation
	protected static synchronized void glTexParameterf(int target, int pname, float param) {
		int[] t = textures.get(units[activeUnit]);
		if (t != null && pname == GLES20.GL_TEXTURE_MIN_FILTER) t[3] = (int) param;
	}

	/** GLUtils.texImage2D's upload, as a glTexImage2D of the bitmap's size (shadows=...$Utils). */
	@Implements(GLUtils.class)
	public static class Utils {
		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			glTexImage2D(target, level, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), border, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		}
	}

	@Implementation
	protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		glTexImage2D(target, level, internalformat, width, height, border, internalformat, 0, data);
	}

	@Implementation
	protected static synchronized void glBindFramebuffer(int target, int framebuffer) {
		if (framebuffer != 0 && !framebuffers.containsKey(framebuffer)) framebuffers.put(framebuffer, 0);
		boundFramebuffer = framebuffer;
	}

	@Implementation
	protected static synchronized void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		if (boundFramebuffer != 0 && attachment == GLES20.GL_COLOR_ATTACHMENT0) framebuffers.put(boundFramebuffer, texture);
	}

	@Implementation
	protected static synchronized int glCheckFramebufferStatus(int target) {
		if (boundFramebuffer == 0) return GLES20.GL_FRAMEBUFFER_COMPLETE;
		int[] t = textures.get(framebuffers.get(boundFramebuffer));
		return t != null && t[0] > 0 && t[1] > 0 ? GLES20.GL_FRAMEBUFFER_COMPLETE : GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
	}

	// ---- shaders and programs

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) return 0;
		shaders.put(nextName, new Shader(type));
		return nextName++;
	}

	@Implementation
	protected static synchronized void glShaderSource(int shader, String string) {
		Shader s = shaders.get(shader);
		if (s != null) s.source = string == null ? "" : string;
	}

	@Implementation
	protected static synchronized void glCompileShader(int shader) {
		Shader s = shaders.get(shader);
		if (s == null) return;
		String src = s.source.replaceAll("//[^\n]*", "");
		int depth = 0;
		for (int i = 0; i < src.length() && depth >= 0; i++)
			depth += src.charAt(i) == '{' ? 1 : src.charAt(i) == '}' ? -1 : 0;
		// Compiling only checks for a main function and balanced braces, unlike GLES20, whose
		// compiler parses the whole GLSL source and reports type and syntax errors.
		s.log = !MAIN.matcher(src).find() ? "ERROR: 0:1: 'main' : function not defined\n"
				: depth != 0 ? "ERROR: 0:1: unbalanced braces\n" : "";
		s.compiled = s.log.length() == 0;
	}

	@Implementation
	protected static synchronized void glGetShaderiv(int shader, int pname, IntBuffer params) {
		Shader s = shaders.get(shader);
		if (s == null) return;
		int v = pname == GLES20.GL_COMPILE_STATUS ? (s.compiled ? 1 : 0)
				: pname == GLES20.GL_INFO_LOG_LENGTH ? (s.log.length() == 0 ? 0 : s.log.length() + 1) : 0;
		params.put(params.position(), v);
	}

	@Implementation
	protected static synchronized String glGetShaderInfoLog(int shader) {
		Shader s = shaders.get(shader);
		return s == null ? "" : s.log;
	}

	@Implementation
	protected static synchronized void glDeleteShader(int shader) { shaders.remove(shader); }

	@Implementation
	protected static synchronized int glCreateProgram() {
		programs.put(nextName, new Program(nextName));
		return nextName++;
	}

	@Implementation
	protected static synchronized void glAttachShader(int program, int shader) {
		Program p = programs.get(program);
		if (p != null && shaders.containsKey(shader) && !p.attached.contains(shader)) p.attached.add(shader);
	}

	@Implementation
	protected static synchronized void glDetachShader(int program, int shader) {
		Program p = programs.get(program);
		if (p != null) p.attached.remove((Integer) shader);
	}

	@Implementation
	protected static synchronized void glLinkProgram(int program) {
		Program p = programs.get(program);
		if (p == null) return;
		p.attributes.clear(); p.uniforms.clear(); p.values.clear();
		int vertex = 0, fragment = 0;
		p.log = "";
		for (int id : p.attached) {
			Shader s = shaders.get(id);
			// A shader deleted with glDeleteShader while still attached fails the link here; in GL
			// a deleted shader stays alive while it is attached to a program and still links.
			if (s == null || !s.compiled) p.log = "ERROR: shader " + id + " is not compiled\n";
			else if (s.type == GLES20.GL_VERTEX_SHADER) vertex++;
			else fragment++;
		}
		if (p.log.length() == 0 && (vertex != 1 || fragment != 1))
			p.log = "ERROR: needs one vertex and one fragment shader, has " + vertex + " and " + fragment + "\n";
		p.linked = p.log.length() == 0;
		if (!p.linked) return;
		for (int id : p.attached) {
			Matcher m = DECL.matcher(shaders.get(id).source.replaceAll("//[^\n]*", ""));
			while (m.find()) {
				Map<String, Integer> names = m.group(1).equals("attribute") ? p.attributes : p.uniforms;
				for (String d : m.group(2).replaceAll("\\[[^\\]]*\\]", "").split(",")) {
					String[] words = d.trim().split("\\s+");
					String name = words[words.length - 1];
					// Every declared attribute and uniform gets a location, numbered by order of
					// declaration, and an array takes only one; GL gives locations to active
					// variables only, the driver chooses the numbers, and glBindAttribLocation has
					// no effect here.
					if (!names.containsKey(name)) names.put(name, names.size());
				}
			}
		}
	}

	@Implementation
	protected static synchronized void glGetProgramiv(int program, int pname, IntBuffer params) {
		Program p = programs.get(program);
		if (p == null) return;
		int v = pname == GLES20.GL_LINK_STATUS ? (p.linked ? 1 : 0)
				: pname == GLES20.GL_INFO_LOG_LENGTH ? (p.log.length() == 0 ? 0 : p.log.length() + 1) : 0;
		params.put(params.position(), v);
	}

	@Implementation
	protected static synchronized String glGetProgramInfoLog(int program) {
		Program p = programs.get(program);
		return p == null ? "" : p.log;
	}

	@Implementation
	protected static synchronized void glDeleteProgram(int program) {
		// The program is removed at once even while in use, and the current program drops to 0; GL
		// defers deleting a program that is in use until it is no longer current.
		programs.remove(program);
		if (ShadowGLES20.program == program) ShadowGLES20.program = 0;
	}

	@Implementation
	protected static synchronized void glUseProgram(int program) { ShadowGLES20.program = program; }

	private static int location(int program, String name, boolean attribute) {
		Program p = programs.get(program);
		Integer l = p == null || !p.linked ? null : (attribute ? p.attributes : p.uniforms).get(name);
		return l == null ? -1 : l;
	}

	@Implementation
	protected static synchronized int glGetAttribLocation(int program, String name) { return location(program, name, true); }

	@Implementation
	protected static synchronized int glGetUniformLocation(int program, String name) { return location(program, name, false); }

	private static synchronized void uniform(int location, float... v) {
		Program p = programs.get(program);
		if (p != null && location >= 0) p.values.put(location, v);
	}

	@Implementation protected static void glUniform1f(int location, float x) { uniform(location, x); }
	@Implementation protected static void glUniform1i(int location, int x) { uniform(location, x); }
	@Implementation protected static void glUniform3f(int location, float x, float y, float z) { uniform(location, x, y, z); }
	@Implementation protected static void glUniform4f(int location, float x, float y, float z, float w) { uniform(location, x, y, z, w); }

	@Implementation
	protected static void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
		float[] v = new float[16 * count];
		for (int i = 0; i < v.length; i++) v[i] = value.get(value.position() + i);
		uniform(location, v);
	}

	// ---- state and drawing

	@Implementation
	protected static synchronized void glBlendFunc(int sfactor, int dfactor) { blendSrc = sfactor; blendDst = dfactor; }

	@Implementation
	protected static synchronized void glEnable(int cap) { caps.add(cap); }

	@Implementation
	protected static synchronized void glDrawElements(int mode, int count, int type, int offset) {
		Program p = programs.get(program);
		if (p != null && p.linked) frame.add(new Draw(p, count, mode));
	}

	@Implementation
	protected static synchronized String glGetString(int name) {
		switch (name) {
			case GLES20.GL_VENDOR: return "valrarix stubs";
			case GLES20.GL_RENDERER: return "Robolectric GPU stand-in";
			case GLES20.GL_VERSION: return "OpenGL ES 2.0";
			case GLES20.GL_EXTENSIONS: return "GL_OES_compressed_ETC1_RGB8_texture GL_OES_rgb8_rgba8 GL_OES_depth24";
		}
		return null;
	}

	@Implementation
	protected static synchronized void glGetIntegerv(int pname, int[] params, int offset) {
		// GL_MAX_TEXTURE_SIZE is always 2048 here, whatever a device's GPU would report, and other
		// names leave params untouched where GL would write their values.
		if (pname == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 2048;
		else if (pname == GLES20.GL_CURRENT_PROGRAM) params[offset] = program;
		else if (pname == GLES20.GL_FRAMEBUFFER_BINDING) params[offset] = boundFramebuffer;
	}
}
