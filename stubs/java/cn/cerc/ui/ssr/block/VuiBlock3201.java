// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

/** A line of 3 slots. */
public class VuiBlock3201 extends VuiBlock310101 {

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk);
    }

}
