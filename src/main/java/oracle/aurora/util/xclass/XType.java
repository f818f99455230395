/*
 * Describes a type of one of four kinds. The nested Abstract class supplies default accessors, a
 * hash taken from the signature and an equals that compares the parts each kind defines; its
 * subclasses must still provide kind and typecode.
 */
package oracle.aurora.util.xclass;

public interface XType {
    public int kind();

    public XClass toClass();

    public XType returnType();

    public XType[] parameterTypes();

    public int dim();

    public XType elementType();

    public char typecode();

    public String signature();

    static abstract class Abstract implements XType {
        public XClass toClass() {
            return null;
        }

        /**
         * Returns this, not null, so equals can call returnType().equals and elementType().equals
         * without a null check.
         */
        public XType returnType() {
            return this;
        }

        // XType.parameterTypes
        public XType[] parameterTypes() {
            return new XType[0];
        }

        public int dim() {
            return 0;
        }

        public XType elementType() {
            return this;
        }

        // internals
        public String signature() {
            return Signature.toSignature(this);
        }

        public int hashCode() {
            return signature().hashCode();
        }

        public boolean equals(Object other) {
            boolean e = false;
            if (other instanceof XType) {
                XType oType = (XType) other;
                // kinds: 0 class, 1 array, 2 primitive, 3 method
                switch (kind()) {
                    case XKinds.TYPE_CLASS:
                        XClass clazz = toClass();
                        XClass oClass = oType.toClass();
                        // A class type matches only when the other has a class and both name and
                        // domain are equal.
                        e = oClass != null && clazz.name().equals(oClass.name())
                                && clazz.domain().equals(oClass.domain());
                        break;
                    case XKinds.TYPE_ARRAY:
                        e = dim() == oType.dim() && elementType().equals(oType.elementType());
                        break;
                    case XKinds.TYPE_PRIMITIVE:
                        e = typecode() == oType.typecode();
                        break;
                    case XKinds.TYPE_METHOD:
                        e = returnType().equals(oType.returnType());
                        XType[] params = parameterTypes();
                        XType[] oParams = oType.parameterTypes();
                        // Unequal parameter counts set e false, so the loop compares no
                        // parameters.
                        e = e && params.length == oParams.length;
                        int xParam = 0;
                        // The loop stops at the first unequal pair; with three parameters
                        // differing at index 1, indices 0 and 1 are compared and index 2 is not.
                        while (e && xParam < params.length) {
                            e = e && params[xParam].equals(oParams[xParam]);
                            ++xParam;
                        }
                        break;
                }
            }
            // A non-XType argument, or a kind outside the four cases, leaves e false.
            return e;
        }
    }
}
