/*
 * Holds a Ktor TypeInfo value that pairs a Java Type, a KClass and an optional KType. Two
 * instances are equal only when all three match. hashCode combines the three with the 31
 * multiplier and counts a null kotlinType as 0, so equal instances hash alike.
 */
package reflect.typeinfo

import java.lang.reflect.Type
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KClass
import kotlin.reflect.KType

public class TypeInfoImpl(
    override val reifiedType: Type,
    override val type: KClass<*>,
    override val kotlinType: KType?
) : TypeInfo {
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
        result = 31 * result + (kotlinType?.hashCode() ?: 0)
        return result
    }
    override fun toString(): String = "TypeInfoImpl(type=$type, reifiedType=$reifiedType, kotlinType=$kotlinType)"
}
