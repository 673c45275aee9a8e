/**
 * What the decoder keeps for one channel: the granule's side information, its scalefactors, and
 * the second half of each subband's last IMDCT output for the overlap-add.
 */
final class ChannelContext {
    final GranuleState state = new GranuleState(this);
    /**
     * Long bands 0 to 21, or three windows per short band (mixed blocks: six long bands, then the
     * short bands from 3 on, three places earlier).
     */
    final int[] scaleFactors = new int[39];
    final float[] overlap = new float[576];
}
