// Transforms the position and passes the texture coordinate on.
attribute vec4 a_position;
attribute vec2 a_texcoord_0;

uniform mat4 u_mtx_modelviewproj;

varying vec2 v_texcoord;

void main() {
	v_texcoord = a_texcoord_0;
	gl_Position = u_mtx_modelviewproj * a_position;
}
