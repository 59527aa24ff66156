// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.block;

/** A line of 3 slots. */
public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(VuiChunk chunk) {
        super(chunk, 3);
    }

    public VuiBlock310101 slot0(SsrSlot slot) {
        setSlot(0, slot);
        return this;
    }

    public VuiBlock310101 slot1(SsrSlot slot) {
        setSlot(1, slot);
        return this;
    }

    public VuiBlock310101 slot2(SsrSlot slot) {
        setSlot(2, slot);
        return this;
    }

}
