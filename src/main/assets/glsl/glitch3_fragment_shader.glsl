// Glitch 3: every other band of the picture slides by the shift, with its red (colour mode 1) or blue channel split off.
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp vec2 shift;
uniform int colorMode;

void main() {
    highp vec2 uv = textureCoordinate;
    if (mod(floor(uv.y * 20.0), 2.0) > 0.5) {
        uv = uv + shift;
    }
    lowp vec4 c = texture2D(inputImageTexture, uv);
    lowp vec4 split = texture2D(inputImageTexture, uv + shift);
    gl_FragColor = colorMode == 1 ? vec4(split.r, c.g, c.b, c.a) : vec4(c.r, c.g, split.b, c.a);
}
