package valrarix._engine30;

/**
 * ShaderVariable.java
 * Simple data holder that represents a shader
 * variable for our shader helper.
 */
class ShaderVariable {
  /**
   * Location is never -1, since unused names get no variable. Size is the component count.
   */
  public final int location, size;

  final ShaderProgram owner;

  public ShaderVariable(ShaderProgram owner, String name, int location, int size) {
    // The name is accepted but not stored.
    this.owner = owner;
    this.location = location;
    this.size = size;
  }
}
