// Glitch 2: the colour channels split apart along the shift (red/green in colour mode 1, green/blue otherwise).
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform highp vec2 shift;
uniform int colorMode;

void main() {
    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);
    lowp vec4 ahead = texture2D(inputImageTexture, textureCoordinate + shift);
    lowp vec4 behind = texture2D(inputImageTexture, textureCoordinate - shift);
    gl_FragColor = colorMode == 1 ? vec4(ahead.r, behind.g, c.b, c.a) : vec4(c.r, ahead.g, behind.b, c.a);
}
