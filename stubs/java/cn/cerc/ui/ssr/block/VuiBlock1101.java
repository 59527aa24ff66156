// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

/** A line of 1 slot. */
public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk, 1);
    }

    public VuiBlock1101 addBlock(SsrSlot slot) {
        return slot0(slot);
    }

    public VuiBlock1101 slot0(SsrSlot slot) {
        setSlot(0, slot);
        return this;
    }

}
