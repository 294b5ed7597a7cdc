// Crossfade from s_diffuse (0) to s_ex1 (1) by u_float_blendamount, fully opaque.
precision mediump float;

uniform sampler2D s_diffuse;
uniform sampler2D s_ex1;
uniform float u_float_blendamount;

varying vec2 v_texcoord;

void main() {
	vec3 a = texture2D(s_diffuse, v_texcoord).rgb;
	vec3 b = texture2D(s_ex1, v_texcoord).rgb;
	gl_FragColor = vec4(mix(a, b, u_float_blendamount), 1.0);
}
