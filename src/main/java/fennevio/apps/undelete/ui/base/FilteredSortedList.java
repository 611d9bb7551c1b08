/*
 * Keeps two lists ordered by one comparator. Backing holds every item passed to add, addAll or
 * addItem, and delegate holds the subset that every ItemFilter accepts. Reads and the index-based
 * or removing List methods go straight to delegate, while add, addAll and addItem insert into both
 * lists by binary search. Observers are four-argument functions that receive the list, a
 * ChangeType, a start index and a count. addItem, notifyObservers and refresh call them on the UI
 * thread, posting through InstanceFactory when called from another thread. The size field is what
 * size() returns, and it is updated only on those notifying paths and by clear.
 */
package fennevio.apps.undelete.ui.base;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

// Sorted list that exposes only the items of the backing list accepted by every filter.
public final class FilteredSortedList<E> implements List<E> {

    /**
     * Count reported by size(). It is set from delegate's size when observers are notified and
     * zeroed by clear and at the start of refresh, so it trails delegate after add, addAll or any
     * removal until the next notification.
     */
    private int size;

    /**
     * Visible items: the part of backing that passes all filters, kept in comparator order; every
     * List read is answered from here.
     */
    private final List<E> delegate;

    /**
     * Every added item, whether it passes the filters or not; refresh rebuilds delegate from it.
     */
    private final List<E> backing;

    /**
     * Both lists must stay sorted by this comparator, because insertion positions come from
     * Collections.binarySearch, whose result is undefined on an unsorted list.
     */
    private Comparator<E> comparator;

    /**
     * A HashSet, so adding the same function twice keeps one entry; the notification order is
     * unspecified.
     */
    private final HashSet<Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit>> observers;

    /**
     * Tested in list order, and the first rejection stops the testing; changing the filters
     * affects delegate only after refresh.
     */
    private final ArrayList<ItemFilter<E>> filters;

    public final List<E> getDelegate ( ) {
        return this.delegate;
    }

    public final List<E> getBacking ( ) {
        return this.backing;
    }

    @Override
    public final E remove ( int index ) {
        // Removes from delegate only; backing keeps the item, so a later refresh shows it again if
        // the filters still accept it.
        return this.removeAt( index );
    }

    @Override
    public final int size ( ) {
        // Returns the stored size field, not delegate.size(), so it can differ from what get and
        // iterator see.
        return this.getSize();
    }

    public final HashSet<Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit>> getObservers ( ) {
        return this.observers;
    }

    public final void setSize ( int size ) {
        this.size = size;
    }

    public final ArrayList<ItemFilter<E>> getFilters ( ) {
        return this.filters;
    }

    public final void resort ( Comparator<E> comparator ) {
        Intrinsics.checkParameterIsNotNull( comparator, "c" );
        // Both lists are sorted again whenever any item is held, visible or not; the new
        // comparator is always stored.
        if ( this.backing.size() > 0 ) {
            Throwable throwable = (Throwable) null;
            // Logs only when debug logging is on; the sorting below runs either way.
            if ( TinyLog.debugEnabled ) {
                LogKt.logInfoFor( (Object) this, "Resorting items with " + comparator.toString(), throwable );
            }

            Collections.sort( this.delegate, comparator );
            Collections.sort( this.backing, comparator );
        }

        this.comparator = comparator;
    }

    // Index at which the element keeps the list sorted.
    private final int findInsertIndex ( E element, List<? extends E> list ) {
        // A missing element gives -(insertion point) - 1; for example, 7 in [2, 5, 9] returns -3,
        // which becomes -(-3 + 1) = 2, just before 9. An equal element returns the index of one
        // match, so duplicates land beside an equal item.
        int index = Collections.binarySearch( list, element, this.comparator );
        if ( index < 0 ) {
            index = -(index + 1);
        }

        return index;
    }

    @Override
    public boolean add ( E e ) {
        Intrinsics.checkParameterIsNotNull( e, "e" );
        int backingIndex = this.findInsertIndex( e, this.backing );
        // An index equal to the size means the item sorts last, so it is appended.
        if ( backingIndex == this.backing.size() ) {
            this.backing.add( e );
        } else {
            this.backing.add( backingIndex, e );
        }

        // With no filters every item is accepted and becomes visible.
        boolean accepted = true;
        for ( ItemFilter<E> filter : this.filters ) {
            if ( !filter.test( e ) ) {
                accepted = false;
                break;
            }
        }

        if ( accepted ) {
            int delegateIndex = this.findInsertIndex( e, this.delegate );
            if ( delegateIndex == this.delegate.size() ) {
                this.delegate.add( e );
            } else {
                this.delegate.add( delegateIndex, e );
            }
        }

        // Always returns true; observers are not called and size is unchanged, so they learn of
        // the item only through a later notifyObservers or refresh.
        return true;
    }

    @Override
    public void clear ( ) {
        // Observers stay attached and are not told that the list was emptied.
        this.size = 0;
        this.delegate.clear();
        this.backing.clear();
    }

    public final void clearObservers ( ) {
        this.observers.clear();
    }

    /**
     * Empties the list and drops its observers, before a new scan screen attaches its own.
     */
    public final void reset ( ) {
        // Neither step notifies, so the old observers never hear of the clearing.
        this.clear();
        this.clearObservers();
    }

    @Override
    public boolean addAll ( Collection<? extends E> collection ) {
        Intrinsics.checkParameterIsNotNull( collection, "c" );
        // Each element is placed separately by binary search, so the input order does not matter.
        for ( E element : collection ) {
            this.add( element );
        }

        return true;
    }

    public final void addObserver ( Function4<? super FilteredSortedList<E>, ? super ChangeType, ? super Integer, ? super Integer, Unit> observer ) {
        Intrinsics.checkParameterIsNotNull( observer, "observer" );
        // The cast drops the wildcard bounds so the function fits the stored set type.
        this.observers.add( (Function4) observer );
    }

    public final void notifyObservers ( ) {
        // On the UI thread observers run at once; otherwise the work is posted, and the size is
        // read from delegate when the runnable runs.
        if ( Intrinsics.areEqual( Thread.currentThread(), InstanceFactory.getUiThread() ) ) {
            this.setSize( this.getDelegate().size() );
            for ( Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit> observer : this.getObservers() ) {
                // Changed with start 0 and count 0 stands for a change to the whole list rather
                // than to a range.
                observer.invoke( this, ChangeType.Changed, 0, 0 );
            }
        } else {
            InstanceFactory.post( (Runnable) (new Runnable() {
                @Override
                public final void run() {
                    FilteredSortedList.this.setSize( FilteredSortedList.this.getDelegate().size() );
                    for ( Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit> observer : FilteredSortedList.this.getObservers() ) {
                        observer.invoke( FilteredSortedList.this, ChangeType.Changed, 0, 0 );
                    }
                }
            } ) );
        }

    }

    /**
     * Like add, but also reports the new visible item to observers. Added means the item went to
     * the end of backing and Inserted means it went before existing items, though the index passed
     * is its position in delegate. Example: with backing [1, 3] and delegate [3], adding 2 gives
     * backing index 1 (Inserted) and delegate index 0, so observers get (Inserted, 0, 1).
     */
    public final void addItem ( final E e ) {
        Intrinsics.checkParameterIsNotNull( e, "e" );
        int backingIndex = this.findInsertIndex( e, this.backing );
        // Held in a Ref so the posted runnable can read the type chosen here.
        final Ref.ObjectRef<ChangeType> changeType = new Ref.ObjectRef<>();
        changeType.element = ChangeType.Added;
        if ( backingIndex == this.backing.size() ) {
            this.backing.add( e );
        } else {
            this.backing.add( backingIndex, e );
            changeType.element = ChangeType.Inserted;
        }

        boolean accepted = true;
        for ( ItemFilter<E> filter : this.filters ) {
            if ( !filter.test( e ) ) {
                accepted = false;
                break;
            }
        }

        // A rejected item is stored only in backing, and observers are not told about it.
        if ( accepted ) {
            final int delegateIndex = this.findInsertIndex( e, this.delegate );
            if ( delegateIndex == this.delegate.size() ) {
                this.delegate.add( e );
            } else {
                this.delegate.add( delegateIndex, e );
            }

                if ( Intrinsics.areEqual( Thread.currentThread(), InstanceFactory.getUiThread() ) ) {
                this.setSize( this.getDelegate().size() );
                for ( Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit> observer : this.getObservers() ) {
                    observer.invoke( this, (ChangeType) changeType.element, delegateIndex, 1 );
                }
            } else {
                // delegateIndex is fixed here, while the size is read only when the runnable runs
                // on the UI thread.
                InstanceFactory.post( (Runnable) (new Runnable() {
                    @Override
                    public final void run() {
                        FilteredSortedList.this.setSize( FilteredSortedList.this.getDelegate().size() );
                        for ( Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit> observer : FilteredSortedList.this.getObservers() ) {
                            observer.invoke( FilteredSortedList.this, (ChangeType) changeType.element, delegateIndex, 1 );
                        }
                    }
                } ) );
            }
        }

    }

    /**
     * Reapplies the current filters to backing. First, on the UI thread, the size is set to 0 and
     * observers get Changed, so views show an empty list. Then the filtering runs on the handler's
     * thread, delegate is replaced, and notifyObservers reports the new contents on the UI thread.
     */
    public final void refresh ( final Handler handler ) {
        Intrinsics.checkParameterIsNotNull( handler, "handler" );
        if ( Intrinsics.areEqual( Thread.currentThread(), InstanceFactory.getUiThread() ) ) {
            this.setSize( 0 );
            for ( Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit> observer : this.getObservers() ) {
                observer.invoke( this, ChangeType.Changed, 0, 0 );
            }

            // Collects the accepted items on the handler thread; it is emptied again once delegate
            // has been refilled.
            final ArrayList<E> list = new ArrayList<>();
            handler.post( (Runnable) (new Runnable() {
                @Override
                public final void run() {
                    for ( E item : FilteredSortedList.this.getBacking() ) {
                        boolean accepted = true;
                        for ( ItemFilter<E> filter : FilteredSortedList.this.getFilters() ) {
                            if ( !filter.test( item ) ) {
                                accepted = false;
                                break;
                            }
                        }

                        if ( accepted ) {
                            list.add( item );
                        }
                    }

                    // Backing is already sorted, so copying the accepted items in order keeps
                    // delegate sorted without a new sort.
                    FilteredSortedList.this.getDelegate().clear();
                    FilteredSortedList.this.getDelegate().addAll( list );
                    // notifyObservers sets the size again on the UI thread just before calling the
                    // observers.
                    FilteredSortedList.this.setSize( list.size() );
                    list.clear();
                    FilteredSortedList.this.notifyObservers();
                }
            } ) );
        } else {
            // Called off the UI thread, so the whole sequence is posted to the UI thread first and
            // then follows the same steps.
            InstanceFactory.post( (Runnable) (new Runnable() {
                @Override
                public final void run() {
                    FilteredSortedList.this.setSize( 0 );
                    for ( Function4<FilteredSortedList<E>, ChangeType, Integer, Integer, Unit> observer : FilteredSortedList.this.getObservers() ) {
                        observer.invoke( FilteredSortedList.this, ChangeType.Changed, 0, 0 );
                    }

                    final ArrayList<E> list = new ArrayList<>();
                    handler.post( (Runnable) (new Runnable() {
                        @Override
                        public final void run() {
                            for ( E item : FilteredSortedList.this.getBacking() ) {
                                boolean accepted = true;
                                for ( ItemFilter<E> filter : FilteredSortedList.this.getFilters() ) {
                                    if ( !filter.test( item ) ) {
                                        accepted = false;
                                        break;
                                    }
                                }

                                if ( accepted ) {
                                    list.add( item );
                                }
                            }

                            FilteredSortedList.this.getDelegate().clear();
                            FilteredSortedList.this.getDelegate().addAll( list );
                            FilteredSortedList.this.setSize( list.size() );
                            list.clear();
                            FilteredSortedList.this.notifyObservers();
                        }
                    } ) );
                }
            } ) );
        }

    }

    public int getSize ( ) {
        return this.size;
    }

    @Override
    public void add ( int index, E element ) {
        Intrinsics.checkParameterIsNotNull( element, "element" );
        // Inserts into delegate only, at the given index; backing, the filters, the sort order and
        // the observers are all bypassed.
        this.delegate.add( index, element );
    }

    @Override
    public boolean addAll ( int index, Collection<? extends E> elements ) {
        Intrinsics.checkParameterIsNotNull( elements, "elements" );
        // Like add(int, E), this writes to delegate only, without sorting or notifying.
        return this.delegate.addAll( index, elements );
    }

    public E removeAt ( int index ) {
        E removed = this.delegate.remove( index );
        // Throws if delegate held null at that index.
        Intrinsics.checkExpressionValueIsNotNull( removed, "removeAt(...)" );
        return removed;
    }

    @Override
    public boolean contains ( Object element ) {
        // A null argument returns false without consulting delegate; indexOf, lastIndexOf and
        // remove treat null the same way.
        if ( element == null ) {
            return false;
        }
        Intrinsics.checkParameterIsNotNull( element, "element" );
        return this.delegate.contains( element );
    }

    @Override
    public boolean containsAll ( Collection<?> elements ) {
        Intrinsics.checkParameterIsNotNull( elements, "elements" );
        return this.delegate.containsAll( elements );
    }

    @Override
    public E get ( int index ) {
        E item = this.delegate.get( index );
        Intrinsics.checkExpressionValueIsNotNull( item, "get(...)" );
        return item;
    }

    @Override
    public int indexOf ( Object element ) {
        if ( element == null ) {
            return -1;
        }
        Intrinsics.checkParameterIsNotNull( element, "element" );
        return this.delegate.indexOf( element );
    }

    @Override
    public boolean isEmpty ( ) {
        return this.delegate.isEmpty();
    }

    @Override
    public Iterator<E> iterator ( ) {
        // Removal through this iterator changes delegate only.
        return this.delegate.iterator();
    }

    @Override
    public int lastIndexOf ( Object element ) {
        if ( element == null ) {
            return -1;
        }
        Intrinsics.checkParameterIsNotNull( element, "element" );
        return this.delegate.lastIndexOf( element );
    }

    @Override
    public ListIterator<E> listIterator ( ) {
        return this.delegate.listIterator();
    }

    @Override
    public ListIterator<E> listIterator ( int index ) {
        return this.delegate.listIterator( index );
    }

    @Override
    public boolean remove ( Object element ) {
        if ( element == null ) {
            return false;
        }
        Intrinsics.checkParameterIsNotNull( element, "element" );
        // Removes the first equal item from delegate only; backing still holds it.
        return this.delegate.remove( element );
    }

    @Override
    public boolean removeAll ( Collection<?> elements ) {
        Intrinsics.checkParameterIsNotNull( elements, "elements" );
        // removeAll and retainAll act on delegate only; backing is unchanged.
        return this.delegate.removeAll( elements );
    }

    @Override
    public boolean retainAll ( Collection<?> elements ) {
        Intrinsics.checkParameterIsNotNull( elements, "elements" );
        return this.delegate.retainAll( elements );
    }

    @Override
    public E set ( int index, E element ) {
        Intrinsics.checkParameterIsNotNull( element, "element" );
        // Replaces the item in place without sorting again, so the new element can break the order
        // that binary search relies on.
        E previous = this.delegate.set( index, element );
        Intrinsics.checkExpressionValueIsNotNull( previous, "set(...)" );
        return previous;
    }

    @Override
    public List<E> subList ( int fromIndex, int toIndex ) {
        // A view into delegate, so changes made through it change delegate.
        return this.delegate.subList( fromIndex, toIndex );
    }

    @Override
    public Object[] toArray ( ) {
        return kotlin.jvm.internal.CollectionToArray.toArray( this );
    }

    @Override
    public Object[] toArray ( Object[] array ) {
        return kotlin.jvm.internal.CollectionToArray.toArray( this, array );
    }

    /**
     * Stores the given lists as they are, and they should already be sorted by the comparator. The
     * size starts at 0 even if delegate already holds items, and stays there until the first
     * notification.
     */
    public FilteredSortedList ( List<E> delegate, List<E> backing, Comparator<E> comparator_ ) {
        super();
        Intrinsics.checkParameterIsNotNull( delegate, "delegate" );
        Intrinsics.checkParameterIsNotNull( backing, "backing" );
        Intrinsics.checkParameterIsNotNull( comparator_, "comparator" );
        this.delegate = delegate;
        this.backing = backing;
        this.observers = new HashSet<>();
        this.filters = new ArrayList<>();
        this.comparator = comparator_;
    }

    /**
     * addItem passes Added or Inserted, while notifyObservers and refresh pass Changed.
     */
    public enum ChangeType {

        Added,
        Deleted,
        Inserted,
        Changed;
    }

    /**
     * Returns true to keep an item visible; an item is shown only if every filter returns true.
     */
    public interface ItemFilter<E> {

        boolean test ( E value );
    }
}
