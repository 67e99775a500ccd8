/*
 * Holds a map of slots and an on/off flag for page password access. Setters return the same object
 * so calls can be chained, and equals, hashCode and toString are all built from both fields.
 */
package site.melvitro.tools.config;

import java.util.Map;

import site.melvitro.tools.annotation.GroupName;

@GroupName("page_password_access")
public class PagePasswordAccessConfig {
    /**
     * The raw map is stored by reference as passed to the setter, and the getter hands back that
     * same reference, so changes made by a caller show up here.
     */
    private Map slots;

    private boolean pagePasswordAccessEnable;

    public PagePasswordAccessConfig() {
    }

    public Map getSlots() {
        return this.slots;
    }

    public boolean isPagePasswordAccessEnable() {
        return this.pagePasswordAccessEnable;
    }

    /**
     * Returns this for chaining, e.g. new
     * PagePasswordAccessConfig().setSlots(m).setPagePasswordAccessEnable(true).
     */
    public PagePasswordAccessConfig setSlots(final Map slots) {
        this.slots = slots;
        return this;
    }

    public PagePasswordAccessConfig setPagePasswordAccessEnable(final boolean pagePasswordAccessEnable) {
        this.pagePasswordAccessEnable = pagePasswordAccessEnable;
        return this;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PagePasswordAccessConfig)) {
            return false;
        } else {
            PagePasswordAccessConfig other = (PagePasswordAccessConfig)o;
            // Asking the other object whether it accepts this one lets a subclass that overrides
            // canEqual refuse equality, so a.equals(b) and b.equals(a) stay in agreement.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isPagePasswordAccessEnable() != other.isPagePasswordAccessEnable()) {
                return false;
            } else {
                Object thisSlots = this.getSlots();
                Object otherSlots = other.getSlots();
                // Two null maps count as equal, and a null map never equals a non-null one.
                if (thisSlots == null) {
                    if (otherSlots != null) {
                        return false;
                    }
                } else if (!thisSlots.equals(otherSlots)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PagePasswordAccessConfig;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // The flag contributes 79 or 97 and a null map contributes 43; e.g. enabled with null
        // slots gives (1*59+79)*59+43 = 8185.
        result = result * PRIME + (this.isPagePasswordAccessEnable() ? 79 : 97);
        Object slots = this.getSlots();
        result = result * PRIME + (slots == null ? 43 : slots.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PagePasswordAccessConfig(slots=" + this.getSlots() + ", pagePasswordAccessEnable=" + this.isPagePasswordAccessEnable() + ")";
    }
}
