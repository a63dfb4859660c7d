// Stand-in for the image loader's encoder/decoder of a load provider (Glide 3 Encoder /
// ResourceDecoder, which the decompiler gave one name); no member is called.
package data;

public interface Codec {
}
