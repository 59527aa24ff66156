// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.core;

import cn.cerc.mis.core.HtmlWriter;

import java.util.ArrayList;
import java.util.List;

/** A part of a page; it writes its children in the order they were added. */
public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String id;

    public UIComponent(UIComponent owner) {
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
    }

    public UIComponent getOwner() {
        return owner;
    }

    /** Moves the component under another owner. */
    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
        return this;
    }

    /** Adds a component made without an owner. */
    public void addComponent(UIComponent component) {
        components.add(component);
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public void output(HtmlWriter html) {
        for (UIComponent item : components)
            item.output(html);
    }

    /** Takes the component out, so it is not written. */
    public void remove(UIComponent component) {
        components.remove(component);
    }

}
