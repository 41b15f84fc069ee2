/*
 * Immutable value extending ClassRepresentation that pairs a property name with a type reference
 * and prints both.
 */
package unnamed;

public final class InlineClassRepresentation extends ClassRepresentation {

    public final PropertyName underlyingPropertyName;
    public final TypeRef underlyingType;

    public InlineClassRepresentation(PropertyName underlyingPropertyName, TypeRef underlyingType) {
        this.underlyingPropertyName = underlyingPropertyName;
        this.underlyingType = underlyingType;
    }

    @Override
    public final String toString() {
        // String concatenation calls toString on each field, so a null field prints as the text
        // null instead of throwing.
        return "InlineClassRepresentation(underlyingPropertyName=" + this.underlyingPropertyName + ", underlyingType=" + this.underlyingType + ")";
    }
}
