// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

/** A line of 2 slots. */
public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk chunk) {
        super(chunk, 2);
    }

    public VuiBlock2101 slot0(SsrSlot slot) {
        setSlot(0, slot);
        return this;
    }

    public VuiBlock2101 slot1(SsrSlot slot) {
        setSlot(1, slot);
        return this;
    }

}
