// simple_vs with the texture coordinate shifted by u_vec3_translation.xy (cloud and traffic scroll).
attribute vec4 a_position;
attribute vec2 a_texcoord_0;

uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_vec3_translation;

varying vec2 v_texcoord;

void main() {
	v_texcoord = a_texcoord_0 + u_vec3_translation.xy;
	gl_Position = u_mtx_modelviewproj * a_position;
}
