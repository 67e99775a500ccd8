/*
 * Holds a map of slots, an enable flag and a cornExpression string for post publishing, with
 * chainable setters and value-based equals, hashCode and toString. equals compares the flag first,
 * then slots, then cornExpression, and at each step it treats two nulls as equal. hashCode mixes
 * the same three fields in the same order, so objects that are equal also hash alike.
 */
package site.melvitro.tools.config;

import java.util.Map;

import site.melvitro.tools.annotation.GroupName;

@GroupName("post_publish")
public class PostPublishConfig {
    private Map slots;
    private boolean postPublishEnable;
    /**
     * Kept and compared as a plain string; nothing in this class checks its content.
     */
    private String cornExpression;

    public PostPublishConfig() {
    }

    public Map getSlots() {
        return this.slots;
    }

    public boolean isPostPublishEnable() {
        return this.postPublishEnable;
    }

    public String getCornExpression() {
        return this.cornExpression;
    }

    public PostPublishConfig setSlots(final Map slots) {
        this.slots = slots;
        return this;
    }

    public PostPublishConfig setPostPublishEnable(final boolean postPublishEnable) {
        this.postPublishEnable = postPublishEnable;
        return this;
    }

    /**
     * Returns this so it can be chained with the other setters.
     */
    public PostPublishConfig setCornExpression(final String cornExpression) {
        this.cornExpression = cornExpression;
        return this;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PostPublishConfig)) {
            return false;
        } else {
            PostPublishConfig other = (PostPublishConfig)o;
            // Letting the other side veto through canEqual keeps equals symmetric when a subclass
            // narrows canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isPostPublishEnable() != other.isPostPublishEnable()) {
                return false;
            } else {
                // Breaking out of this labeled block means the slots match and comparison goes on;
                // falling through to return false means they differ, including the case of one
                // null and one non-null map.
                slotsCheck: {
                    Object thisSlots = this.getSlots();
                    Object otherSlots = other.getSlots();
                    if (thisSlots == null) {
                        if (otherSlots == null) {
                            break slotsCheck;
                        }
                    } else if (thisSlots.equals(otherSlots)) {
                        break slotsCheck;
                    }

                    return false;
                }

                // Reached only when flag and slots already match, so this comparison alone decides
                // the result.
                Object thisCornExpression = this.getCornExpression();
                Object otherCornExpression = other.getCornExpression();
                if (thisCornExpression == null) {
                    if (otherCornExpression == null) {
                        return true;
                    }
                } else if (thisCornExpression.equals(otherCornExpression)) {
                    return true;
                }

                return false;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PostPublishConfig;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Disabled with null slots and null cornExpression traces as 1*59+97 = 156, then 156*59+43
        // = 9247, then 9247*59+43 = 545616.
        result = result * PRIME + (this.isPostPublishEnable() ? 79 : 97);
        Object slots = this.getSlots();
        result = result * PRIME + (slots == null ? 43 : slots.hashCode());
        Object cornExpression = this.getCornExpression();
        result = result * PRIME + (cornExpression == null ? 43 : cornExpression.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the map prints through its own toString.
        return "PostPublishConfig(slots=" + this.getSlots() + ", postPublishEnable=" + this.isPostPublishEnable() + ", cornExpression=" + this.getCornExpression() + ")";
    }
}
