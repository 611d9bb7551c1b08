/*
 * Function object that does nothing and returns Unit; its shared INSTANCE is the purchase callback
 * that exportSelected passes to the unlock prompt.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpPurchaseAction extends Lambda<Unit> implements Function0<Unit> {
   public static final NoOpPurchaseAction INSTANCE = new NoOpPurchaseAction();

   @Override
   public Unit invoke() {
      this.doNothing();
      return Unit.INSTANCE;
   }

   public final void doNothing() {
   }

   NoOpPurchaseAction() {
      super(0);
   }
}
