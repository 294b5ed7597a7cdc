package valrarix._engine30;

import android.opengl.GLES20;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * ShaderProgram.java
 * This encapsulates a complete shader program, and contains
 * cached pointers to its parameters for faster use.
 */
public class ShaderProgram {

  /**
   * Indexed by the texture unit number, so setTexture accepts units 0 to 9 only; a higher number
   * throws ArrayIndexOutOfBoundsException.
   */
  private final static int[] textureUnits = new int[]{
    GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2,
    GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5,
    GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8,
    GLES20.GL_TEXTURE9,
  };
  // 12 attributes (indices 0-11) followed by 34 uniforms (indices 12-45)
  private final ShaderVariable[] handles = new ShaderVariable[46];
  /**
   * Scratch buffer for one 4x4 matrix, used by setUniform only on SDK versions below 9.
   */
  private final FloatBuffer matrixBuffer;

  private final int vertexShader, fragmentShader;
  /**
   * Stays -1 only until linking succeeds; destroy sets it to -2.
   */
  private int program = -1;

  /**
   * Both shaders must already be compiled. Linking comes before initLocations because location
   * queries need the linked program. Link failure throws.
   */
  public ShaderProgram(GlApi gl, int vertexShader, int fragmentShader) {

    this.matrixBuffer = Utility.createFloatBuffer(16);
    this.program = linkProgram(gl, vertexShader, fragmentShader);
    this.vertexShader = vertexShader;
    this.fragmentShader = fragmentShader;
    this.initLocations(gl);
  }

  // Given an index, an attribute/uniform name, and a bind location, creates a new
  // shader variable.
  private void bindLocation(GlApi gl, int index, String name) {
    int location;
    // Indices below 12 are attributes; all others are uniforms.
    if (index < 12) {
      location = gl.glGetAttribLocation(program, name);
    } else {
      location = gl.glGetUniformLocation(program, name);
    }

    // A name the linked program does not use gives -1. The slot stays null, so setters, pointers
    // and hasUniform treat it as absent.
    if (location == -1) {
      this.handles[index] = null;
    } else {
      // This size is both the attribute component count and the value each typed setter checks
      // against.
      int size = this.componentCount(index);
      this.handles[index] = new ShaderVariable(this, name, location, size);
    }
  }

  // Returns how many vector components a variable has
  private int componentCount(int index) {
    // Must match the GLSL type of each name. Unlisted indices default to 3, which includes the
    // samplers 12-19; setTexture never checks size.
    switch (index) {
      case 10:
      case 4:
      case 5:
      case 45:
        return 2;
      case 2:
      case 38:
      case 39:
      case 40:
      case 41:
        return 4;
      case 11:
      case 32:
      case 27:
      case 31:
      case 33:
      case 34:
      case 35:
      case 36:
      case 9:
        return 1;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        return 16;
    }
    return 3;
  }

  private int linkProgram(GlApi gl, int vertexShader, int fragmentShader) {
    // create the program object
    int program = gl.glCreateProgram();

    // glCreateProgram returns 0 on failure.
    if (program == 0) {
      throw new RuntimeException("Creating program didn't work");
    }

    // attach the shaders
    gl.glAttachShader(program, vertexShader);
    gl.glAttachShader(program, fragmentShader);

    // link the program
    gl.glLinkProgram(program);

    // validate the link
    ByteBuffer d = ByteBuffer.allocateDirect(4);
    // GL reads the int in native byte order.
    d.order(ByteOrder.nativeOrder());
    IntBuffer buf = d.asIntBuffer();

    gl.glGetProgramiv(program, GLES20.GL_LINK_STATUS, buf);
    if (buf.get(0) == 0) {
      gl.glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH, buf);
      // The length counts the terminating null, so only a value above 1 means there is log text.
      if (buf.get(0) > 1) {
        String logString = gl.glGetProgramInfoLog(program);
        Log2.error("ERROR: Couldn't link program: " + logString);
      }
      // Deleting the program detaches its shaders.
      gl.glDeleteProgram(program);
      throw new RuntimeException("Creating program didn't work");
    }
    return program;
  }

  // Initializes all the locations of the variables we use.  Some
  // may be -1, meaning they're not used.
  private void initLocations(GlApi gl) {

    // Initialize list of attributes

    this.bindLocation(gl, 0, "a_position");
    // Indices are fixed slots, so the order of these calls does not matter.
    this.bindLocation(gl, 10, "a_vec2_position");
    this.bindLocation(gl, 11, "a_float_position");
    this.bindLocation(gl, 4, "a_texcoord_0");
    this.bindLocation(gl, 5, "a_texcoord_1");
    this.bindLocation(gl, 1, "a_normal");
    this.bindLocation(gl, 2, "a_color_0");
    this.bindLocation(gl, 3, "a_tangent");
    this.bindLocation(gl, 6, "a_position_blend");
    this.bindLocation(gl, 7, "a_normal_blend");
    this.bindLocation(gl, 8, "a_tangent_blend");
    this.bindLocation(gl, 9, "a_index");

    // Initialize list of uniforms

    this.bindLocation(gl, 12, "s_diffuse");
    this.bindLocation(gl, 13, "s_normals");
    this.bindLocation(gl, 14, "s_fluid");
    this.bindLocation(gl, 15, "s_intensity");
    this.bindLocation(gl, 16, "s_reflect");
    this.bindLocation(gl, 17, "s_detail");
    this.bindLocation(gl, 18, "s_ex1");
    this.bindLocation(gl, 19, "s_ex2");

    this.bindLocation(gl, 20, "u_mtx_model");
    this.bindLocation(gl, 21, "u_mtx_view");
    this.bindLocation(gl, 22, "u_mtx_modelview");
    this.bindLocation(gl, 23, "u_mtx_proj");
    this.bindLocation(gl, 24, "u_mtx_modelviewproj");
    this.bindLocation(gl, 25, "u_mtx_model_inverse");
    this.bindLocation(gl, 26, "u_mtx_modelview_inverse");

    this.bindLocation(gl, 27, "u_float_blendamount");
    this.bindLocation(gl, 28, "u_vec3_translation");
    this.bindLocation(gl, 29, "u_vec3_offset");
    this.bindLocation(gl, 30, "u_vec3_scale");
    this.bindLocation(gl, 31, "u_float_angle");
    this.bindLocation(gl, 33, "u_float_size");
    this.bindLocation(gl, 34, "u_float_speed");
    this.bindLocation(gl, 35, "u_float_timeoffset");
    this.bindLocation(gl, 36, "u_float_gloss");
    this.bindLocation(gl, 32, "u_float_decay");
    this.bindLocation(gl, 37, "u_gravity");
    this.bindLocation(gl, 38, "u_color_0");
    this.bindLocation(gl, 39, "u_color_1");
    this.bindLocation(gl, 40, "u_color_2");
    this.bindLocation(gl, 41, "u_color_3");
    this.bindLocation(gl, 42, "u_vec3_texelsize");
    this.bindLocation(gl, 43, "u_vec3_wind");
    this.bindLocation(gl, 44, "u_vec3_direction");
    this.bindLocation(gl, 45, "u_vec2_size");

  }

  public int getProgram() {
    return this.program;
  }

  // Disables all our vertex attribute arrays, if any
  public void disableAttribArrays(GlApi gl) {
    // Only slots 0-11 hold attributes.
    for (int i = 0; i < 12; i++) {
      if (this.handles[i] != null) {
        gl.glDisableVertexAttribArray(this.handles[i].location);
      }
    }
    // Leaves texture unit 0 active for later texture calls.
    gl.glActiveTexture(ShaderProgram.textureUnits[0]); // reset active texture
  }

  // Sets a float uniform
  public void setFloat(GlApi gl, int index, float value) {
    ShaderVariable variable = this.handles[index];
    if (variable != null) {
      // A bound variable of the wrong size throws. An unbound one is skipped silently.
      if (1 != variable.size)
        throw new RuntimeException("ShaderProgram::setUniform size mismatch");
      gl.glUniform1f(variable.location, value);
    }
  }

  // Sets a vec3 uniform
  public void setVec3(GlApi gl, int index, float v0, float v1, float v2) {
    ShaderVariable variable = this.handles[index];
    if (variable != null) {
      if (3 != variable.size)
        throw new RuntimeException("ShaderProgram::setUniform size mismatch");
      gl.glUniform3f(variable.location, v0, v1, v2);
    }
  }

  // Sets a vec4 uniform
  public void setVec4(GlApi gl, int index, float v0, float v1, float v2, float v3) {
    ShaderVariable variable = this.handles[index];
    if (variable != null) {
      if (4 != variable.size)
        throw new RuntimeException("ShaderProgram::setUniform size mismatch");
      gl.glUniform4f(variable.location, v0, v1, v2, v3);
    }
  }

  // Sets a texture uniform
  public void setTexture(GlApi gl, int index, int textureUnit) {
    ShaderVariable variable = this.handles[index];
    if (variable != null) {
      // Selects this unit as active and points the sampler at it; the texture itself is not bound
      // here.
      gl.glActiveTexture(ShaderProgram.textureUnits[textureUnit]);
      gl.glUniform1i(variable.location, textureUnit);
    }
  }

  // Sets an attribute's data source
  public void setAttribPointer(GlApi gl, int index, int bufferHandle, int type, boolean enable) {
    setAttribPointer(gl, index, bufferHandle, type, enable, 0, 0);
  }

  // Sets an attribute's data source
  public void setAttribPointer(GlApi gl, int index, int bufferHandle, int type, boolean enable, int stride, int offset) {
    ShaderVariable variable = this.handles[index];
    if (variable != null) {
      // Leaves this buffer bound to GL_ARRAY_BUFFER, and the offset is taken inside it.
      gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandle);
      gl.glVertexAttribPointer(variable.location, variable.size, type, enable, stride, offset);
      gl.glEnableVertexAttribArray(variable.location);
    }
  }

  // Sets a matrix uniform
  public void setUniform(GlApi gl, int index, Matrix2 matrix) {
    ShaderVariable variable = this.handles[index];
    if (variable != null) {
      // Below SDK 9 the values are copied into the shared buffer; otherwise the matrix's own
      // buffer is passed.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        Utility.copy(matrix.values, 0, this.matrixBuffer, 16);
        ((Buffer) this.matrixBuffer).position(0);
        // One matrix, untransposed. The buffer position is reset first because GL reads from the
        // current position.
        gl.glUniformMatrix4fv(variable.location, 1, false, this.matrixBuffer);
      } else {
        FloatBuffer buffer = matrix.buffer;
        ((Buffer) buffer).position(0);
        gl.glUniformMatrix4fv(variable.location, 1, false, buffer);
      }
    }
  }

  // Returns true if a variable is used
  public boolean hasUniform(int index) {
    return this.handles[index] != null;
  }

  // Cleans us up
  public void destroy(GlApi gl) {
    gl.glDetachShader(this.program, this.vertexShader);
    gl.glDetachShader(this.program, this.fragmentShader);
    gl.glDeleteProgram(this.program);
    // -2 marks a destroyed program, distinct from the -1 used before linking.
    this.program = -2;
  }
}
