/*
 * Mutable one-value container whose equals and hashCode follow the held value, so two holders are
 * equal when both hold null or equal values.
 */
package tiny.lib.misc.core.value;

public class ValueHolder<E>
{
	public E value = null;
	
	public void setValue(E val)
	{
		value = val;
	}
	
	@Override
	public String toString()
	{
		return value == null ? "null" : value.toString();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ValueHolder<?>))
			return false;
		
		@SuppressWarnings("unchecked")
		ValueHolder<E> v = (ValueHolder<E>) o;
		
		// The reference test covers the both-null case, and a null value never equals a non-null
		// one.
		return v.value == value || (value != null && value.equals(v.value));
	}
	
	@Override
	public int hashCode()
	{
		return value == null ? 0 : value.hashCode();
	}
}
