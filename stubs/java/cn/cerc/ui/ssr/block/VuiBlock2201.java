// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

/** A line of 2 slots. */
public class VuiBlock2201 extends VuiBlock2101 {

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk);
    }

}
