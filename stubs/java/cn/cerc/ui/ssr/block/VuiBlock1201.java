// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

/** A line of 1 slot. */
public class VuiBlock1201 extends VuiBlock1101 {

    public VuiBlock1201(VuiChunk chunk) {
        super(chunk);
    }

}
