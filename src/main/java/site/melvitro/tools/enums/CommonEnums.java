/*
 * Groups enums for reply kinds and verification codes; ReplyType and Type map each constant to an
 * Integer returned by getValue.
 */
package site.melvitro.tools.enums;

public class CommonEnums {
    public enum ReplyType {
        TEXT(0),
        NEWS(1);

        private Integer value;

        ReplyType(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    /**
     * A non-static inner class, but its nested enums are implicitly static and need no enclosing
     * instance.
     */
    public class VerificationCodeEnums {
        public enum Template {
            YZM,
            YXQ
        }

        public enum Type {
            NUMBERS(0),
            ALPHABET(1),
            NUMBERS_AND_ALPHABET(2);

            private Integer value;

            Type(Integer value) {
                this.value = value;
            }

            public Integer getValue() {
                return value;
            }
        }
    }
}
