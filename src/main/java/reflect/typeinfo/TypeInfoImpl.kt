package reflect.typeinfo

import java.lang.reflect.Type
import kotlin.jvm.internal.g_2
import kotlin.jvm.internal.n0_2

public class TypeInfoImpl(
    override val reifiedType: Type,
    override val type: g_2,
    override val kotlinType: n0_2?
) : TypeInfo {
    /**
     * All three properties take part, so infos that share reifiedType but differ in kotlinType are
     * unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeInfoImpl) return false
        if (type != other.type) return false
        if (reifiedType != other.reifiedType) return false
        if (kotlinType != other.kotlinType) return false
        return true
    }
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + reifiedType.hashCode()
        // A null kotlinType contributes 0, matching equals, which treats two nulls as equal.
        result = 31 * result + (kotlinType?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String = "TypeInfoImpl(type=$type, reifiedType=$reifiedType, kotlinType=$kotlinType)"
}
