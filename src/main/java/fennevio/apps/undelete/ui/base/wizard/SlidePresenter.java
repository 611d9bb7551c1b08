/*
 * Shows one child at a time in a FrameLayout and switches between children with slide animations.
 * showView adds or hides the incoming view, stores it as pending, gives it the in-animation and
 * gives the current view the out-animation. The listener on the in-animations then removes the old
 * current view, promotes the pending one, runs the stored callback and clears the animating flag.
 * While a switch runs, further showView calls are refused. Forward and reversed animation pairs
 * come from styled attributes or built-in slide defaults, and can be replaced or reset later.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;


import fennevio.apps.undelete.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import tiny.lib.misc.layout.LayoutBuilder;

public class SlidePresenter extends FrameLayout {

    /**
     * Property descriptors indexed 0..7, in this order: in, in-reversed, out, out-reversed, then
     * the four defaults. Each getter and setter below passes its own index, so this order must
     * match them.
     */
    private static final KProperty[] delegatedProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "inAnim",
                    "getInAnim()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "inAnimReversed",
                    "getInAnimReversed()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "outAnim",
                    "getOutAnim()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "outAnimReversed",
                    "getOutAnimReversed()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defInAnimation",
                    "getDefInAnimation()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defInAnimationReversed",
                    "getDefInAnimationReversed()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defOutAnimation",
                    "getDefOutAnimation()Landroid/view/animation/Animation;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(SlidePresenter.class), "defOutAnimationReversed",
                    "getDefOutAnimationReversed()Landroid/view/animation/Animation;"))};

    /**
     * True from an accepted showView until the in-animation ends, which keeps transitions from
     * overlapping.
     */
    private boolean animating;
    /**
     * Callback for the transition in progress, replaced on every accepted showView.
     */
    private Function0<Unit> onAnimationEnd;
    /**
     * Incoming view of the latest transition, which becomes currentView when the in-animation
     * ends.
     */
    private View pendingView;
    /**
     * View removed when the next in-animation ends. It is null at first, and is set to null when
     * the same view is shown again.
     */
    private View currentView;
    /**
     * Each animation slot is a not-null delegate, so reading one before it is set throws
     * IllegalStateException. The constructor fills all eight.
     */
    private final ReadWriteProperty<Object, Animation> inAnimProperty;
    private final ReadWriteProperty<Object, Animation> inAnimReversedProperty;
    private final ReadWriteProperty<Object, Animation> outAnimProperty;
    private final ReadWriteProperty<Object, Animation> outAnimReversedProperty;
    private final ReadWriteProperty<Object, Animation> defInAnimProperty;
    private final ReadWriteProperty<Object, Animation> defInAnimReversedProperty;
    private final ReadWriteProperty<Object, Animation> defOutAnimProperty;
    private final ReadWriteProperty<Object, Animation> defOutAnimReversedProperty;
    /**
     * Attached only to the in-animations, so the end of a transition is driven by the incoming
     * view's animation, not the outgoing one.
     */
    private final Animation.AnimationListener animationListener;

    /**
     * These static accessors take the presenter as their first argument and read or write its
     * private fields directly.
     */
    public static final View getCurrentView(SlidePresenter presenter$receiver) {
      return presenter$receiver.currentView;
    }

   public static final void setCurrentView(SlidePresenter presenter$receiver, View view) {
      presenter$receiver.currentView = view;
   }

   public static final void setAnimating(SlidePresenter presenter$receiver, boolean animating) {
      presenter$receiver.animating = animating;
   }


    public static final View getPendingView(SlidePresenter presenter$receiver) {
      return presenter$receiver.pendingView;
   }

    public static final Function0 getOnAnimationEnd(SlidePresenter presenter$receiver) {
      return presenter$receiver.onAnimationEnd;
   }

   /**
    * The shared listener is what ends a transition, so in-animations must carry it, as they do
    * when set through this method.
    */
   public final void setInAnimations(Animation inAnim, Animation inAnimReversed) {
       this.setInAnim(inAnim);
       this.setInAnimReversed(inAnimReversed);
       this.getInAnim().setAnimationListener(this.animationListener);
       this.getInAnimReversed().setAnimationListener(this.animationListener);
   }

   /**
    * The parameters, though named inAnim and inAnimReversed, become the forward and reversed
    * out-animations. Out-animations get no listener.
    */
   public final void setOutAnimations(Animation inAnim, Animation inAnimReversed) {
      this.setOutAnim(inAnim);
      this.setOutAnimReversed(inAnimReversed);
   }

   /**
    * Restores the animation objects loaded by the constructor; they are reused, not loaded again.
    */
   public final void resetAnimations() {
      setInAnimations(getDefInAnimation(), getDefInAnimationReversed());
      setOutAnimations(getDefOutAnimation(), getDefOutAnimationReversed());
   }

   /**
    * Fills in omitted arguments: mask bit 2 replaces onAnimationEnd with a no-op, bit 4 sets rev
    * to false, and bit 8 sets params to null. A non-null superMarker always throws. For example,
    * mask 8 from showCurrentView keeps its callback and direction but clears params.
    */
   public static boolean showView(SlidePresenter presenter, View view, Function0 onAnimationEnd, boolean rev, FrameLayout.LayoutParams params, int mask, Object superMarker) {
      if (superMarker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showView");
      }

      if((mask & 2) != 0) {
         onAnimationEnd = NoOpDefaultShowAction.INSTANCE;
      }

      if((mask & 4) != 0) {
         rev = false;
      }

      if((mask & 8) != 0) {
         params = null;
      }

      return presenter.showView(view, onAnimationEnd, rev, params);
   }

   /**
    * Returns false and does nothing while a transition runs, so a request made then is dropped
    * rather than queued.
    */
   public final boolean showView(View view, Function0<Unit> onAnimationEnd, boolean rev, FrameLayout.LayoutParams params) {
      boolean shown;
      if (this.animating) {
         shown = false;
      } else {
         this.animating = true;
         Animation inAnim;
         Animation outAnim;
         // rev selects the reversed pair for both the in and the out direction together.
         inAnim = rev?this.getInAnimReversed():this.getInAnim();
         outAnim = rev?this.getOutAnimReversed():this.getOutAnim();
         this.onAnimationEnd = onAnimationEnd;
         this.pendingView = view;
         // Resetting lets an animation that has already run be started again.
         outAnim.reset();
         inAnim.reset();

         // A view that is not yet a child is added, and the addView override hides it. An existing
         // child is hidden here instead, so it only reappears once its animation starts.
         if (!Intrinsics.areEqual(view.getParent(), this)) {
            // Layout parameters come from params first, then from the view's own, then from
            // fill-parent.
            ViewGroup.LayoutParams layoutParams = params != null ? params : view.getLayoutParams();
            if(layoutParams == null) {
                layoutParams = LayoutBuilder.frameFillParent().getParams();
            }

             this.addView(view, layoutParams);
          } else {
             view.setVisibility(View.INVISIBLE);
          }

          // A start time of -1 is Animation.START_ON_FIRST_FRAME, so each animation starts when
          // its view is next drawn.
          inAnim.setStartTime(-1L);
          outAnim.setStartTime(-1L);
         // When the view being shown is already current, clearing currentView keeps the end
         // listener from removing that very view, and no out-animation is applied.
         if (Intrinsics.areEqual(this.currentView, this.pendingView)) {
            this.currentView = null;
         } else {
            View previous = this.currentView;
            if(previous != null) {
                previous.setAnimation(outAnim);
            }
         }

         View next = this.pendingView;
         if(next != null) {
             next.setAnimation(inAnim);
         }

         next = this.pendingView;
         if(next != null) {
             next.setVisibility(View.VISIBLE);
         }

         shown = true;
      }

      return shown;
   }

   /**
    * Same omitted-argument scheme for showCurrentView, where mask bit 1 sets rev to false.
    */
   public static void showCurrentView$default(SlidePresenter presenter, boolean rev, int mask, Object superMarker) {
      if (superMarker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showCurrentView");
      }

      if((mask & 1) != 0) {
         rev = false;
      }

      presenter.showCurrentView(rev);
   }

    /**
     * Replays a transition onto the first child, and throws if the presenter has no children. That
     * child is already attached, so showView hides and re-animates it. If it is also the current
     * view, it stays in place instead of being removed.
     */
    public final void showCurrentView(boolean rev) {
     View child = this.getChildAt(0);
     if (child == null) Intrinsics.throwNpe();
       // Mask 8 forces params to null, which showView ignores anyway for a view that is already a
       // child.
       showView(this, child, NoOpShowCurrentAction.INSTANCE, rev, null, 8, null);

    }

   public static void showCurrentViewIfNotShown$default(SlidePresenter presenter, boolean rev, int mask, Object superMarker) {
      if (superMarker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showCurrentViewIfNotShown");
      }

      if((mask & 1) != 0) {
         rev = false;
      }

      presenter.showCurrentViewIfNotShown(rev);
   }

    /**
     * Animates the first child in only when its visibility is not VISIBLE (0), for example right
     * after addView hid it. A visible first child is left as it is.
     */
    public final void showCurrentViewIfNotShown(boolean rev) {
      if (this.getChildAt(0).getVisibility() != 0) {
         View child = this.getChildAt(0);
         if(child == null) {
             Intrinsics.throwNpe();
         }

         showView(this, child, NoOpShowViewAction.INSTANCE, rev, null, 8, null);

      }
   }
   /**
    * The delegates and the listener are created before any animation is stored, because
    * setInAnimations reads the delegates and attaches the listener.
    */
   public SlidePresenter(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Built-in slide animations, used when the styled attributes give none.
      int inAnimRes = R.anim.slide_from_right;
      int inAnimReversedRes = R.anim.slide_from_left;
      int outAnimRes = R.anim.slide_to_left;
      int outAnimReversedRes = R.anim.slide_to_right;
      this.onAnimationEnd = NoOpEndAction.INSTANCE;
      this.inAnimProperty = Delegates.INSTANCE.notNull();
      this.inAnimReversedProperty = Delegates.INSTANCE.notNull();
      this.outAnimProperty = Delegates.INSTANCE.notNull();
      this.outAnimReversedProperty = Delegates.INSTANCE.notNull();
      this.defInAnimProperty = Delegates.INSTANCE.notNull();
      this.defInAnimReversedProperty = Delegates.INSTANCE.notNull();
      this.defOutAnimProperty = Delegates.INSTANCE.notNull();
      this.defOutAnimReversedProperty = Delegates.INSTANCE.notNull();
      this.animationListener = new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {


            // Makes sure the incoming view is shown once its animation actually begins.
            if(pendingView != null) {
                pendingView.setVisibility(View.VISIBLE);
            }

         }

         @Override
         public void onAnimationEnd(Animation animation) {

            // Null after the same view was shown again, in which case nothing is removed.
            if(currentView != null) {
               removeView(currentView);
            }

             currentView = pendingView;

            // The callback runs while animating is still true, so a showView called from inside it
            // is refused.
            SlidePresenter.this.onAnimationEnd.invoke();
             animating = false;
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      };
      // Attribute indexes 0 to 3 of the SlidePresenter styleable override, in order, the in,
      // in-reversed, out and out-reversed animations.
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidePresenter);
      if(array != null) {
         inAnimRes = array.getResourceId(0, inAnimRes);
      }

      if(array != null) {
         inAnimReversedRes = array.getResourceId(1, inAnimReversedRes);
      }

      if(array != null) {
         outAnimRes = array.getResourceId(2, outAnimRes);
      }

      if(array != null) {
         outAnimReversedRes = array.getResourceId(3, outAnimReversedRes);
      }

      // The context parameter is reused to hold the view's own context for loading the animations.
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      Animation animation = AnimationUtils.loadAnimation(context, inAnimRes);
      if(animation == null) {
         Intrinsics.throwNpe();
      }

      this.setDefInAnimation(animation);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      animation = AnimationUtils.loadAnimation(context, inAnimReversedRes);
      if(animation == null) {
         Intrinsics.throwNpe();
      }

      this.setDefInAnimationReversed(animation);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      animation = AnimationUtils.loadAnimation(context, outAnimRes);
      if(animation == null) {
         Intrinsics.throwNpe();
      }

      this.setDefOutAnimation(animation);
      context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      animation = AnimationUtils.loadAnimation(context, outAnimReversedRes);
      if(animation == null) {
         Intrinsics.throwNpe();
      }

      this.setDefOutAnimationReversed(animation);
      // The loaded defaults become the active animations, and the in-animations receive the
      // listener.
      this.setInAnimations(this.getDefInAnimation(), this.getDefInAnimationReversed());
      this.setOutAnimations(this.getDefOutAnimation(), this.getDefOutAnimationReversed());
      // The attribute array is recycled only after every resource id has been read.
      if(array != null) {
         array.recycle();
      }

   }

   @Override
   public void addView(View child, int index, ViewGroup.LayoutParams params) {
      // Every ViewGroup addView overload ends here, including children inflated from layout, so
      // each child starts INVISIBLE until a transition shows it.
      child.setVisibility(View.INVISIBLE);
      super.addView(child, index, params);

   }

   public final boolean isAnimating() {
      return this.animating;
   }

   /**
    * The default slots are written only by the constructor and read back when the active
    * animations are set or reset.
    */
   private final Animation getDefInAnimation() {
      return this.defInAnimProperty.getValue(this, delegatedProperties[4]);
   }

   private final void setDefInAnimation(Animation animation) {
      this.defInAnimProperty.setValue(this, delegatedProperties[4], animation);
   }

   private final Animation getDefInAnimationReversed() {
      return this.defInAnimReversedProperty.getValue(this, delegatedProperties[5]);
   }

   private final void setDefInAnimationReversed(Animation animation) {
      this.defInAnimReversedProperty.setValue(this, delegatedProperties[5], animation);
   }

   private final Animation getDefOutAnimation() {
      return this.defOutAnimProperty.getValue(this, delegatedProperties[6]);
   }

   private final void setDefOutAnimation(Animation animation) {
      this.defOutAnimProperty.setValue(this, delegatedProperties[6], animation);
   }

   private final Animation getDefOutAnimationReversed() {
      return this.defOutAnimReversedProperty.getValue(this, delegatedProperties[7]);
   }

   private final void setDefOutAnimationReversed(Animation animation) {
      this.defOutAnimReversedProperty.setValue(this, delegatedProperties[7], animation);
   }

   public final Animation getInAnim() {
      return this.inAnimProperty.getValue(this, delegatedProperties[0]);
   }

   public final Animation getInAnimReversed() {
      return this.inAnimReversedProperty.getValue(this, delegatedProperties[1]);
   }

   public final Animation getOutAnim() {
      return this.outAnimProperty.getValue(this, delegatedProperties[2]);
   }

   public final Animation getOutAnimReversed() {
      return this.outAnimReversedProperty.getValue(this, delegatedProperties[3]);
   }

   /**
    * These public setters replace a single active animation without attaching the listener that
    * setInAnimations adds.
    */
   public final void setInAnim(Animation animation) {
      this.inAnimProperty.setValue(this, delegatedProperties[0], animation);
   }

   public final void setInAnimReversed(Animation animation) {
      this.inAnimReversedProperty.setValue(this, delegatedProperties[1], animation);
   }

   public final void setOutAnim(Animation animation) {
      this.outAnimProperty.setValue(this, delegatedProperties[2], animation);
   }

   public final void setOutAnimReversed(Animation animation) {
      this.outAnimReversedProperty.setValue(this, delegatedProperties[3], animation);
   }
}
