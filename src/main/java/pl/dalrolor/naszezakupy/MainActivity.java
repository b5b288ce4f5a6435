/*
 * Runs a shared shopping-list app on Firebase Auth and Firestore, building every screen in code:
 * sign-in, the home list of shopping lists, a household screen, and a per-list product screen with
 * quick-add, edit and drag-to-recategorise tools. Each screen starts with page(), which calls
 * stop(). stop() settles any pending undo, dismisses the drag popup, increments epoch and removes
 * every registered snapshot listener. Screens and callbacks capture epoch as a token and ignore
 * results once it has moved on. Cross-screen state is kept in activity fields such as group,
 * active, filter, bought, lists and pendingDeletePath. Product history, usage counts, pinned lists
 * and custom categories are kept in SharedPreferences keyed by the user id.
 */
package pl.dalrolor.naszezakupy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * active is the list shown on the shopping screen and is null elsewhere, which onBackPressed
     * uses to choose between going home and leaving. root, body and status are replaced by every
     * page() call, so a reference kept from an earlier screen points at detached views.
     */
    FirebaseAuth auth; FirebaseFirestore db; LinearLayout root, body; TextView status; DocumentSnapshot active;
    final int bg=0xff141414, card=0xff292C30, blue=0xff9CD5FF;
    /**
     * collapsedCategories holds "listId/category" keys kept only in memory for the activity's
     * lifetime. listeners collects every screen snapshot registration so stop() can remove them
     * all at once.
     */
    final Set<String> collapsedCategories=new HashSet<>(); final List<ListenerRegistration> listeners=new ArrayList<>();
    /**
     * lists is rebuilt by HomeScreen.render as the merge of the own and shared sources. group is
     * the household id, or empty when the user has none. filter is a home tab name compared with a
     * list's "stage", bought decides whether the shopping screen shows bought items, and epoch is
     * bumped by stop() to invalidate callbacks from earlier screens.
     */
    final Map<String,DocumentSnapshot> lists=new HashMap<>(); String group=""; String filter="Wszystkie"; boolean bought=false; int epoch=0;
    /**
     * Built-in categories; CategoryPanel merges in the user's custom ones and sorts them
     * case-insensitively, so the order here does not reach the screen. "Inne" is also the fallback
     * category for new or empty entries in quickAdd, editItem and historyEntries.
     */
    String[] categories={"Alkohol","Apteczka","Apteka","Artykuły szkolne","Chemia gospodarcza","Ciasta, desery, dodatki","Dania gotowe","Dla dzieci","Dla zwierząt","Elektronika","Higiena","Kawa, herbata","Majsterkowanie","Mięso i wędliny","Mrożonki","Nabiał","Odzież","Ogród","Owoce","Pieczywo","Przetwory","Przyprawy, sosy","Płatki i musli","Ryby i owoce morza","Samochód","Sprzęt AGD i RTV","Sypkie","Słodycze i przekąski","Tłuszcze","Warzywa","Warzywa i owoce","Woda i napoje","Inne"};
    /**
     * Kept outside HomeScreen so the search text survives the page rebuild when returning from a
     * list. It is cleared only on sign-out.
     */
    String homeQuery="";

    /**
     * The saved bundle is not read, so every creation of the activity starts again from the login
     * form or from loadUser, depending only on whether Firebase already has a signed-in user.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b); auth=FirebaseAuth.getInstance(); db=FirebaseFirestore.getInstance();
        if(auth.getCurrentUser()==null) login(); else loadUser();
    }

    /**
     * The cast truncates rather than rounds: at density 2.75, dp(5) is (int)13.75 = 13 pixels.
     */
    int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density); }
    /**
     * Assumes a signed-in user; with none, getCurrentUser() returns null and this throws
     * NullPointerException.
     */
    String uid() { return auth.getCurrentUser().getUid(); }
    /**
     * Reads alternating key/value arguments, so m("a",1,"b",2) gives {a=1,b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. Null
     * values are kept, which is how a missing price is written.
     */
    Map<String,Object> m(Object...x){ Map<String,Object> r=new HashMap<>(); for(int i=0;i<x.length;i+=2) r.put((String)x[i],x[i+1]); return r; }
    /**
     * A missing field reads as "" so callers can compare and concatenate without null checks.
     */
    String s(DocumentSnapshot d,String k){ String v=d.getString(k); return v==null?"":v; }
    /**
     * A missing numeric field reads as 0, which for money fields means zero cents; a non-numeric
     * value fails the Number cast.
     */
    long n(DocumentSnapshot d,String k){ Number v=(Number)d.get(k); return v==null?0:v.longValue(); }

    /**
     * Rounded rectangle in the given colour; callers change its radius or stroke on the returned
     * instance, and a new one is made per view.
     */
    GradientDrawable shape(int color){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(16)); return g; }
    /**
     * Vertical container whose 12dp/8dp padding matches the base padding applySafeInsets adds the
     * system insets to.
     */
    LinearLayout col(){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(dp(12),dp(8),dp(12),dp(8)); return r; }
    /**
     * Appends the styled label to p and returns it, so callers can restyle it after it is already
     * in the layout.
     */
    TextView text(LinearLayout p,String value,int size){ TextView t=new TextView(this); t.setText(value); t.setTextColor(Color.WHITE); t.setTextSize(size); t.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); t.setPadding(0,dp(7),0,dp(7)); p.addView(t); return t; }
    /**
     * Adds a full-width 52dp button; callers that need the Button itself read it back as the
     * parent's last child.
     */
    void button(LinearLayout p,String value,Runnable r){ Button b=new Button(this); b.setText(value); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(shape(card)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)); lp.setMargins(0,dp(5),0,dp(5)); p.addView(b,lp); b.setOnClickListener(v->r.run()); }
    LinearLayout tile(LinearLayout p){ LinearLayout c=col(); c.setBackground(shape(card)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(0,dp(5),0,dp(7)); p.addView(c,lp); return c; }

    /**
     * The order matters. clearUndo(true) runs a pending finish step now, so a deferred delete is
     * committed before the screen goes. Nulling shoppingScreen stops undo callbacks from rendering
     * a discarded screen. epoch++ makes every captured token stale, and removing the listeners
     * ends Firestore updates for the old screen.
     */
    void stop(){ clearUndo(true); shoppingScreen=null; if(categoryDrop!=null) categoryDrop.dismiss(); epoch++; for(ListenerRegistration l:listeners)l.remove(); listeners.clear(); }
    /**
     * Builds a fresh screen as title, status line, then a weighted ScrollView holding body.
     * HomeScreen inserts its search box and tabs at root indexes 2 and 3, just after title and
     * status. ShoppingScreen and offerUndo add to root below or around the scroll area, so they
     * depend on this child order.
     */
    void page(String title){ stop(); root=col(); root.setBackgroundColor(bg); setContentView(root); applySafeInsets(root); TextView h=text(root,title,27); h.setTypeface(null,Typeface.BOLD); status=text(root,"",12); status.setTextColor(blue); ScrollView sc=new ScrollView(this); body=col(); sc.addView(body); root.addView(sc,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); }

    void applySafeInsets(View container){
        // From API 30 the window draws edge to edge, and the padding is recomputed from the insets
        // on every change.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            getWindow().setDecorFitsSystemWindows(false);
            container.setOnApplyWindowInsetsListener((v,insets)->{
                // The IME type is included, so when the keyboard opens the bottom padding grows by
                // its height and the content shrinks above it instead of being covered.
                Insets safe=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                v.setPadding(dp(12)+safe.left, dp(8)+safe.top, dp(12)+safe.right, dp(8)+safe.bottom);
                // Consuming the insets keeps child views from padding for the same bars a second
                // time.
                return WindowInsets.CONSUMED;
            });
            container.requestApplyInsets();
        } else container.setFitsSystemWindows(true);
    }
    Drawable iconBadge(int res,int sizeDp){
        // Fixed background colours; a category icon always gets the same one because the choice
        // depends only on its resource name.
        int[] palette={0xff405D68,0xff605472,0xff5E673D,0xff784C58,0xff426D68,0xff78613C,0xff485D7D,0xff665E56};
        String name=getResources().getResourceEntryName(res);
        // floorMod keeps the index in range for negative hash codes: a hash of -3 gives
        // floorMod(-3,8) = 5, where the % operator would give -3.
        int background=palette[Math.floorMod(name.hashCode(),palette.length)];
        GradientDrawable shape=shape(background); shape.setCornerRadius(dp(10));
        // mutate() gives this drawable its own state, so tinting it white does not change other
        // users of the same resource drawable.
        Drawable icon=getDrawable(res).mutate(); icon.setTint(Color.WHITE);
        LayerDrawable badge=new LayerDrawable(new Drawable[]{shape,icon}); int inset=dp(5);
        // The icon sits 5dp inside the coloured tile. Explicit bounds are needed because setIcon
        // uses setCompoundDrawablesRelative, which draws with the drawable's own bounds.
        badge.setLayerInset(1,inset,inset,inset,inset); badge.setBounds(0,0,dp(sizeDp),dp(sizeDp)); return badge;
    }
    /**
     * Places the badge at the start edge, which follows layout direction, with 10dp between icon
     * and text.
     */
    void setIcon(TextView t, int res, int sizeDp){ t.setCompoundDrawablesRelative(iconBadge(res,sizeDp),null,null,null); t.setCompoundDrawablePadding(dp(10)); }

    interface CategoryChosen { void choose(String value); }
    /**
     * Category chooser view shared by the full-screen picker dialog and the drag popup. close runs
     * from the back button and saved receives the chosen or newly created name. all holds every
     * category sorted, and visible is the filtered subset the adapter shows.
     */
    final class CategoryPanel {
        final LinearLayout content=col(); final ListView list=new ListView(MainActivity.this); final ArrayList<String> visible=new ArrayList<>();
        final ArrayList<String> all=new ArrayList<>(); final EditText search=new EditText(MainActivity.this);
        final BaseAdapter adapter;
        CategoryPanel(String title, Runnable close, CategoryChosen saved){
            content.setBackgroundColor(bg);
            LinearLayout top=new LinearLayout(MainActivity.this); top.setGravity(Gravity.CENTER_VERTICAL);
            Button back=new Button(MainActivity.this); back.setText("‹"); back.setTextSize(30); back.setTextColor(Color.WHITE); back.setBackground(shape(0xff404040)); back.setContentDescription("Cofnij");
            top.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48))); back.setOnClickListener(v->close.run());
            TextView h=new TextView(MainActivity.this); h.setText(title); h.setTextSize(19); h.setTextColor(Color.WHITE); h.setPadding(dp(16),0,0,0);
            top.addView(h,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); content.addView(top);
            all.addAll(Arrays.asList(categories));
            // Custom categories are stored per user in the activity's preferences under
            // "categories_"+uid. A name already in the built-in list is not added twice.
            for(String extra:getPreferences(MODE_PRIVATE).getStringSet("categories_"+uid(),Collections.emptySet())) if(!all.contains(extra)) all.add(extra);
            Collections.sort(all,String.CASE_INSENSITIVE_ORDER); visible.addAll(all);
            adapter=new BaseAdapter(){ public int getCount(){return visible.size();} public Object getItem(int i){return visible.get(i);} public long getItemId(int i){return i;}
                // A new row is built on every call and old views are not reused.
                // CategoryDropPopup's highlight therefore recolours the current child views
                // directly, and a later getView restores the default background.
                public View getView(int i,View old,ViewGroup group){ TextView row=new TextView(MainActivity.this); row.setText(visible.get(i)); row.setTextColor(0xffEDEDED); row.setTextSize(17); row.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14),dp(5),dp(12),dp(5)); row.setMinHeight(dp(54)); setIcon(row,ShoppingIcons.category(visible.get(i)),44); row.setBackground(shape(0xff303030)); return row; } };
            list.setAdapter(adapter); list.setDivider(new ColorDrawable(bg)); list.setDividerHeight(dp(8));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); lp.setMargins(0,dp(16),0,dp(12)); content.addView(list,lp);
            // The position indexes visible, not all, so a tap picks the right name while a search
            // filter is active.
            list.setOnItemClickListener((p,v,pos,id)->saved.choose(visible.get(pos)));
            LinearLayout bottom=new LinearLayout(MainActivity.this); bottom.setGravity(Gravity.CENTER_VERTICAL);
            search.setSingleLine(); search.setTextColor(Color.WHITE); search.setTextSize(17); search.setHint("Szukaj kategorii"); search.setHintTextColor(0xffBBBBBB); search.setPadding(dp(18),0,dp(12),0); search.setBackground(shape(0xff404040));
            bottom.addView(search,new LinearLayout.LayoutParams(0,dp(56),1));
            Button add=new Button(MainActivity.this); add.setText("+"); add.setTextSize(30); add.setTextColor(Color.WHITE); add.setBackground(shape(0xff404040)); add.setContentDescription("Dodaj kategorię");
            LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(56),dp(56)); ap.setMargins(dp(10),0,0,0); bottom.addView(add,ap); content.addView(bottom);
            // Both sides are lowercased with the Polish locale and matched as substrings, so an
            // empty query restores every category. visible is rebuilt from all, which keeps the
            // sorted order.
            search.addTextChangedListener(new TextWatcher(){ public void afterTextChanged(Editable e){} public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ visible.clear(); String q=s.toString().toLowerCase(new Locale("pl")); for(String item:all)if(item.toLowerCase(new Locale("pl")).contains(q))visible.add(item); adapter.notifyDataSetChanged(); } });
            // The positive button's listener is replaced after show, so an empty name shows a
            // field error and keeps the dialog open. The stored set is copied before adding,
            // because a set returned by getStringSet must not be modified in place. The new name
            // goes straight to saved without being added to this panel's all list.
            add.setOnClickListener(v->{ EditText input=new EditText(MainActivity.this); input.setSingleLine(); input.setHint("Nazwa kategorii"); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); AlertDialog dialog=new AlertDialog.Builder(MainActivity.this).setTitle("Nowa kategoria").setView(input).setNegativeButton("Anuluj",null).setPositiveButton("Dodaj",null).create(); dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{ String name=input.getText().toString().trim(); if(name.isEmpty()){input.setError("Wpisz nazwę");return;} Set<String> custom=new HashSet<>(getPreferences(MODE_PRIVATE).getStringSet("categories_"+uid(),Collections.emptySet())); custom.add(name); getPreferences(MODE_PRIVATE).edit().putStringSet("categories_"+uid(),custom).apply(); dialog.dismiss(); saved.choose(name); })); dialog.show(); });
            // Giving the container focus keeps the search field from taking initial focus when the
            // panel appears.
            content.setFocusableInTouchMode(true); content.requestFocus();
        }
    }

    /**
     * Writes the choice into target rather than returning it, so target's TextWatcher in editItem
     * updates the visible category label.
     */
    void categoryPicker(EditText target){
        Dialog picker=new Dialog(MainActivity.this);
        CategoryPanel panel=new CategoryPanel("Kategorie",()->picker.dismiss(),value->{target.setText(value);picker.dismiss();});
        // setLayout runs after show() so the full-screen size is applied to the window the dialog
        // actually created.
        picker.setContentView(panel.content); picker.getWindow().setBackgroundDrawableResource(android.R.color.transparent); picker.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); picker.show(); picker.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);
    }

    /**
     * Lets a long-pressed product be dragged onto a category. The product row keeps receiving the
     * touch stream and passes it to forward(). Releasing over a category moves the product there.
     * A long press released without moving turns the popup into an ordinary focusable picker with
     * a working search field.
     */
    final class CategoryDropPopup {
        final DocumentSnapshot product; final CategoryPanel panel; final ListView list; final BaseAdapter adapter; final PopupWindow popup;
        int selected=-1, scrollDirection=0; final Handler scroller=new Handler(Looper.getMainLooper());
        /**
         * moved latches once the finger has travelled past the slop distance, and saving blocks a
         * second move request once a choice has been made.
         */
        boolean moved=false, saving=false; final float startX,startY; float pointerX,pointerY;
        // auto-scrolls the list while the finger rests near its top or bottom edge
        final Runnable scrollTicker=new Runnable(){ public void run(){ if(!popup.isShowing() || scrollDirection==0)return; list.scrollListBy(dp(12)*scrollDirection); highlight(pointerX,pointerY); scroller.postDelayed(this,45); } };

        /**
         * startX and startY are the screen coordinates of the long press, and the drag slop in
         * forward() is measured from them.
         */
        CategoryDropPopup(DocumentSnapshot product, float startX, float startY){
            this.product=product; this.startX=startX; this.startY=startY; pointerX=startX; pointerY=startY;
            panel=new CategoryPanel("Przenieś: "+s(product,"name"),()->dismiss(),value->chooseName(value)); list=panel.list; adapter=panel.adapter;
            Rect visible=new Rect(); root.getWindowVisibleDisplayFrame(visible);
            // Width is capped at 480dp or the visible frame minus 16dp, whichever is smaller. It
            // is created non-focusable so the ongoing touch stays with the product row that
            // started the long press.
            popup=new PopupWindow(panel.content,Math.min(dp(480),visible.width()-dp(16)),visible.height()-dp(24),false);
            popup.setBackgroundDrawable(shape(bg)); popup.setElevation(dp(16)); popup.setOutsideTouchable(true);
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED); popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The activity reference is cleared only if it still points at this popup, so
            // dismissing an old popup cannot drop a newer one.
            popup.setOnDismissListener(()->{scroller.removeCallbacks(scrollTicker);if(categoryDrop==this)categoryDrop=null;});
            list.setOnItemClickListener((p,v,pos,id)->choose(pos));
            // A fresh touch directly on the list ends drag mode and clears the highlight.
            // Returning false lets the list still scroll and handle item clicks.
            list.setOnTouchListener((v,event)->{ if(event.getActionMasked()==MotionEvent.ACTION_DOWN){ scroller.removeCallbacks(scrollTicker); scrollDirection=0; selected=-1; adapter.notifyDataSetChanged(); } return false; });
        }
        void show(){popup.showAtLocation(root,Gravity.CENTER,0,0);} void dismiss(){popup.dismiss();}
        void highlight(float rawX, float rawY){
            // Raw screen coordinates are turned into list-local ones. A point outside the list
            // selects nothing (-1), so releasing there dismisses the popup.
            int[] loc=new int[2]; list.getLocationOnScreen(loc); int x=(int)rawX-loc[0],y=(int)rawY-loc[1]; int nextSelected=x>=0&&x<list.getWidth()&&y>=0&&y<list.getHeight()?list.pointToPosition(x,y):-1;
            // Visible child i shows adapter position getFirstVisiblePosition()+i. The repaint runs
            // only when the selection changes, which avoids making new drawables on every move
            // event.
            if(nextSelected!=selected){selected=nextSelected; for(int i=0;i<list.getChildCount();i++)list.getChildAt(i).setBackground(shape(list.getFirstVisiblePosition()+i==selected?0xff35678B:0xff303030));}
            // Inside the list, the top 36dp scrolls up (-1) and the bottom 36dp scrolls down (1).
            // At 2.75 density with a 600px list the bands are y<99 and y>501, so y=50 scrolls up
            // and y=550 scrolls down.
            scrollDirection=x>=0&&x<list.getWidth()&&y>=0&&y<list.getHeight()?(y<dp(36)?-1:y>list.getHeight()-dp(36)?1:0):0;
        }
        void forward(MotionEvent event){
            pointerX=event.getRawX(); pointerY=event.getRawY(); int action=event.getActionMasked();
            // A cancelled gesture or a second finger abandons the drag without changing the
            // product.
            if(action==MotionEvent.ACTION_CANCEL){dismiss();return;}
            if(action==MotionEvent.ACTION_POINTER_DOWN){dismiss();return;}
            if(Math.hypot(pointerX-startX,pointerY-startY)>dp(10))moved=true;
            // The ticker is restarted on each move and only posted while the finger is in an edge
            // band, so lifting it away from the edge stops the scrolling.
            if(action==MotionEvent.ACTION_MOVE&&moved){ highlight(pointerX,pointerY); scroller.removeCallbacks(scrollTicker); if(scrollDirection!=0)scroller.postDelayed(scrollTicker,45); }
            if(action==MotionEvent.ACTION_UP){
                scroller.removeCallbacks(scrollTicker); scrollDirection=0;
                // A drag commits only when the release point is over a row; otherwise the popup
                // closes without changes.
                if(moved){highlight(pointerX,pointerY); if(selected>=0)choose(selected); else dismiss();}
                else{popup.setFocusable(true); popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED); popup.update();}
            }
        }
        /**
         * The range check guards against a stale position once the filtered list has shrunk.
         */
        void choose(int position){if(position>=0&&position<panel.visible.size())chooseName(panel.visible.get(position));}
        void chooseName(String value){
            // saving is set first so a list click and the drag release cannot both start an
            // update.
            if(saving)return; saving=true;
            dismiss();
            // Picking the current category only closes the popup and writes nothing.
            if(value.equals(s(product,"category")))return;
            // Only the category field is updated. On success the history entry is rewritten
            // explicitly with the new category, so later quick-adds of this name use it. The data
            // comes from the snapshot captured when the long press began.
            product.getReference().update("category",value).addOnSuccessListener(unused->{ Map<String,Object> rememberedProduct=new HashMap<>(product.getData()); rememberedProduct.put("category",value); rememberProduct(rememberedProduct,true); note("Przeniesiono do: "+value); }).addOnFailureListener(MainActivity.this::error);
        }
    }
    CategoryDropPopup categoryDrop;
    /**
     * The two arrays act as mutable locals shared by both lambdas. origin records the last touch
     * position for the long-press handler, and consuming marks that a long press has taken over
     * this gesture.
     */
    void enableCategoryGesture(View target,DocumentSnapshot product){
        final boolean[] consuming={false}; final float[] origin={0,0};
        // Any earlier popup is closed first. Disallowing parent interception stops the enclosing
        // ScrollView from taking the drag as a scroll.
        target.setOnLongClickListener(v->{ if(categoryDrop!=null)categoryDrop.dismiss(); consuming[0]=true; v.getParent().requestDisallowInterceptTouchEvent(true); categoryDrop=new CategoryDropPopup(product,origin[0],origin[1]); categoryDrop.show(); v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); return true; });
        // Every touch updates origin before the long-press check, and ACTION_DOWN resets consuming
        // for a new gesture. While consuming, events go to the popup and return true so no click
        // fires. Parent interception is allowed again on up or cancel.
        target.setOnTouchListener((v,event)->{ origin[0]=event.getRawX(); origin[1]=event.getRawY(); if(event.getActionMasked()==MotionEvent.ACTION_DOWN)consuming[0]=false; if(!consuming[0])return false; if(categoryDrop!=null)categoryDrop.forward(event); if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL){consuming[0]=false; v.getParent().requestDisallowInterceptTouchEvent(false);} return true; });
    }

    /**
     * Shows the exception's message; an exception with a null message gives a dialog with only a
     * title.
     */
    void error(Exception e){ new AlertDialog.Builder(this).setTitle("Nie udało się wykonać operacji").setMessage(e.getMessage()).setPositiveButton("OK",null).show(); }
    void note(String value){Toast.makeText(this,value,Toast.LENGTH_LONG).show();}
    /**
     * Adds a caption label above the field, so each call adds two children to p.
     */
    EditText input(LinearLayout p,String hint,String value,int type){ text(p,hint,13); EditText e=new EditText(this); e.setTextColor(Color.WHITE); e.setSingleLine(); e.setText(value); e.setInputType(type); e.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); e.setTextSize(16); e.setPadding(dp(12),0,dp(12),0); GradientDrawable field=shape(0xff222428); field.setStroke(dp(1),0xff525962); e.setBackground(field); p.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50))); return e; }
    EditText input(LinearLayout p,String h,String v){return input(p,h,v,InputType.TYPE_CLASS_TEXT);}

    /**
     * Builds the stepper row, its undo button, and a watcher that records each earlier value so
     * the undo button can step back.
     */
    EditText quantityInput(LinearLayout parent,String value){
        text(parent,"Ilość",13); LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); parent.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        Button minus=new Button(this); minus.setText("−"); minus.setContentDescription("Zmniejsz ilość o jeden"); Button plus=new Button(this); plus.setText("+"); plus.setContentDescription("Zwiększ ilość o jeden");
        for(Button b:Arrays.asList(minus,plus)){b.setTextColor(Color.WHITE); b.setTextSize(22); b.setBackground(shape(card));}
        // The decimal input type lets users type a separator, and adjustQuantity and editItem's
        // save accept a comma by turning it into a dot.
        EditText qty=new EditText(this); qty.setTextColor(Color.WHITE); qty.setSingleLine(); qty.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); qty.setText(value); qty.setGravity(Gravity.CENTER); qty.setContentDescription("Ilość produktu");
        row.addView(minus,new LinearLayout.LayoutParams(dp(48),dp(48))); row.addView(qty,new LinearLayout.LayoutParams(0,dp(50),1)); row.addView(plus,new LinearLayout.LayoutParams(dp(48),dp(48)));

        // Starts disabled and dimmed because no earlier value has been recorded yet.
        Button undo=new Button(this); undo.setText("Cofnij"); undo.setAllCaps(false); undo.setContentDescription("Cofnij ostatnią zmianę ilości"); undo.setTextColor(Color.WHITE); undo.setBackground(shape(card)); undo.setEnabled(false); undo.setAlpha(.4f);
        LinearLayout.LayoutParams undoLp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)); undoLp.setMargins(0,dp(5),0,dp(5)); parent.addView(undo,undoLp);
        // last 100 values of the field for the undo button
        final ArrayDeque<String> history=new ArrayDeque<>(); final boolean[] restoring={false};
        qty.addTextChangedListener(new TextWatcher(){
            // beforeTextChanged records the text as it was before each edit, including the
            // stepper's setText calls. The oldest value is dropped at 100. Nothing is recorded
            // while restoring, so undo does not push what it removes. The initial setText runs
            // before this watcher is added, so the starting value is never recorded.
            public void afterTextChanged(Editable e){undo.setEnabled(!history.isEmpty());undo.setAlpha(history.isEmpty()?.4f:1f);} public void beforeTextChanged(CharSequence s,int st,int c,int a){if(!restoring[0]){if(history.size()==100)history.removeFirst(); history.addLast(s.toString());}} public void onTextChanged(CharSequence s,int st,int b,int c){} });
        // Pops the newest value. For example, "1" then plus gives "2" with history ["1"], and undo
        // writes "1" and leaves the history empty, which afterTextChanged then shows by dimming
        // the button.
        undo.setOnClickListener(v->{ if(history.isEmpty())return; restoring[0]=true; try{qty.setText(history.removeLast()); qty.setSelection(qty.length());}finally{restoring[0]=false;} });
        minus.setOnClickListener(v->adjustQuantity(qty,-1)); plus.setOnClickListener(v->adjustQuantity(qty,1)); return qty;
    }

    void adjustQuantity(EditText field,int delta){
        // The pattern allows up to five integer digits with no leading zeros and up to three
        // decimals, after a comma becomes a dot: "1,5" becomes 1.5 and plus gives 2.5. A
        // non-matching value throws IllegalArgumentException to reach the format message.
        try{ String current=val(field).replace(',','.'); if(!current.matches("(0|[1-9][0-9]{0,4})([.][0-9]{1,3})?"))throw new IllegalArgumentException(); BigDecimal next=new BigDecimal(current).add(BigDecimal.valueOf(delta));
            // 0.5 minus 1 is rejected as not positive, and 99999.5 plus 1 is rejected as over the
            // cap. stripTrailingZeros turns 2.50+1 into "3.5".
            if(next.signum()<=0){note("Ilość musi być większa od zera");return;} if(next.compareTo(new BigDecimal("99999.999"))>0){note("Maksymalna ilość to 99999,999");return;} field.setText(next.stripTrailingZeros().toPlainString()); field.setSelection(field.length()); }
        catch(NumberFormatException e){note("Wpisz poprawną ilość");} catch(IllegalArgumentException e){note("Wpisz ilość: maksymalnie 5 cyfr i 3 miejsca po przecinku");}
    }
    String val(EditText e){return e.getText().toString().trim();}
    CheckBox check(LinearLayout p,String t,boolean v){ CheckBox c=new CheckBox(this); c.setText(t); c.setTextColor(Color.WHITE); c.setChecked(v); p.addView(c); return c; }
    /**
     * The save button's listener is replaced after show so the dialog closes only when save
     * returns normally. An exception from save, such as a validation error, is shown and the form
     * stays open. A save that starts an asynchronous write returns before the write finishes, so
     * the dialog closes at once.
     */
    void dialog(String title,LinearLayout content,Runnable save){ ScrollView sc=new ScrollView(this); sc.addView(content); AlertDialog d=new AlertDialog.Builder(this).setTitle(title).setView(sc).setNegativeButton("Anuluj",null).setPositiveButton("Zapisz",null).create(); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{save.run();d.dismiss();}catch(Exception e){error(e);}})); d.show(); }

    /**
     * Clears all household and list state before showing the form. The 8-character minimum is
     * checked only when creating an account. Every successful sign-in path continues through
     * loadUser.
     */
    void login(){ group=""; active=null; lists.clear(); page("Nasze Zakupy"); text(body,"Wspólna lista. Wygodne zakupy.",17); EditText email=input(body,"E-mail","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); EditText pass=input(body,"Hasło","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); button(body,"Zaloguj się",()->auth.signInWithEmailAndPassword(val(email),val(pass)).addOnSuccessListener(x->loadUser()).addOnFailureListener(this::error)); button(body,"Utwórz konto",()->{if(val(pass).length()<8){note("Użyj hasła o długości co najmniej 8 znaków");return;}auth.createUserWithEmailAndPassword(val(email),val(pass)).addOnSuccessListener(x->loadUser()).addOnFailureListener(this::error);}); button(body,"Zaloguj przez Google",this::google); button(body,"Nie pamiętam hasła",()->{ if(val(email).isEmpty()){note("Wpisz e-mail");return;} auth.sendPasswordResetEmail(val(email)).addOnSuccessListener(x->note("Sprawdź pocztę, jeśli konto istnieje.")).addOnFailureListener(this::error); }); }
    /**
     * The web client id is looked up by resource name, so when it is absent a message appears
     * instead of a crash. The request shows all Google accounts with no auto-select, and its
     * callbacks run on the UI thread. The Google ID token becomes a Firebase credential.
     * createFrom throwing for other credential types is caught and shown.
     */
    void google(){ int id=getResources().getIdentifier("default_web_client_id","string",getPackageName()); if(id==0){note("Najpierw dodaj SHA-1 w Firebase i wymień google-services.json."); return;} GetGoogleIdOption option=new GetGoogleIdOption.Builder().setServerClientId(getString(id)).setFilterByAuthorizedAccounts(false).setAutoSelectEnabled(false).build(); GetCredentialRequest request=new GetCredentialRequest.Builder().addCredentialOption(option).build(); CredentialManager.create(this).getCredentialAsync(this,request,new CancellationSignal(),this::runOnUiThread,new CredentialManagerCallback<GetCredentialResponse,GetCredentialException>(){public void onResult(GetCredentialResponse r){try{Credential c=r.getCredential(); GoogleIdTokenCredential g=GoogleIdTokenCredential.createFrom(c.getData()); auth.signInWithCredential(GoogleAuthProvider.getCredential(g.getIdToken(),null)).addOnSuccessListener(x->loadUser()).addOnFailureListener(MainActivity.this::error);}catch(Exception e){error(e);}} public void onError(GetCredentialException e){error(e);}}); }
    /**
     * Reads users/{uid}.groupId. A missing document or field gives "", so the user continues with
     * no household. A failed read leaves the loading page with an error dialog.
     */
    void loadUser(){ page("Nasze Zakupy"); status.setText("Wczytywanie konta…"); db.collection("users").document(uid()).get().addOnSuccessListener(d->{group=s(d,"groupId");home();}).addOnFailureListener(this::error); }
    /**
     * token is the epoch when the screen was built. sources maps "own" and optionally "shared" to
     * documents by id. ready and failed record which sources have answered, and cached and pending
     * keep each source's latest metadata flags for the status line.
     */
    final class HomeScreen {
        final int token=epoch; final Map<String,Map<String,DocumentSnapshot>> sources=new HashMap<>(); final Map<String,Button> filterButtons=new HashMap<>();
        final Map<String,Boolean> cached=new HashMap<>(), pending=new HashMap<>(); final Set<String> ready=new HashSet<>(), failed=new HashSet<>();
        final EditText search=new EditText(MainActivity.this); final LinearLayout content=new LinearLayout(MainActivity.this); final TextView empty;
        /**
         * A copy of the stored pinned set, so toggles change this set and then write a new copy
         * back.
         */
        final Set<String> pins=new HashSet<>(getPreferences(MODE_PRIVATE).getStringSet("pinned_"+uid(),Collections.emptySet()));
        /**
         * Row views are kept per list id and reused across renders, so snapshot updates rebind
         * text without rebuilding views.
         */
        final Map<String,HomeRow> rows=new HashMap<>();
        final class HomeRow {
            final LinearLayout view=new LinearLayout(MainActivity.this); final LinearLayout labels=new LinearLayout(MainActivity.this);
            final TextView name; final TextView subtitle; final Button pin=new Button(MainActivity.this); final Button settings=new Button(MainActivity.this);
            /**
             * Rebound on every render, so the click handlers always act on the latest snapshot of
             * the list.
             */
            DocumentSnapshot item;
            HomeRow(){
                view.setGravity(Gravity.CENTER_VERTICAL); view.setBackground(shape(card)); view.setPadding(dp(10),dp(4),dp(2),dp(4));
                LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); rp.setMargins(0,dp(3),0,dp(3)); view.setLayoutParams(rp);
                labels.setOrientation(LinearLayout.VERTICAL); labels.setMinimumHeight(dp(56)); labels.setGravity(Gravity.CENTER_VERTICAL); view.addView(labels,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                name=text(labels,"",17); name.setPadding(0,0,0,dp(3)); name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); subtitle=text(labels,"",11); subtitle.setPadding(0,0,0,0); subtitle.setTextColor(0xffB7C3CC); subtitle.setMaxLines(2);
                for(Button b:Arrays.asList(pin,settings)){b.setTextColor(blue);b.setBackgroundColor(Color.TRANSPARENT);b.setTextSize(22);view.addView(b,new LinearLayout.LayoutParams(dp(48),dp(48)));}
                settings.setText("⋮");settings.setContentDescription("Ustawienia listy");labels.setOnClickListener(v->open(item));view.setOnClickListener(v->open(item));settings.setOnClickListener(v->editList(item));
                // add returns false when the id is already pinned, which makes the same button
                // remove it. The preference is saved and render re-sorts at once.
                pin.setOnClickListener(v->{if(!pins.add(item.getId()))pins.remove(item.getId());getPreferences(MODE_PRIVATE).edit().putStringSet("pinned_"+uid(),new HashSet<>(pins)).apply();render();});
            }
            /**
             * The subtitle shows private or shared, the stage, and the date only if set. The
             * settings button is shown only to the list's owner, so others cannot open editList
             * for it from here.
             */
            void bind(DocumentSnapshot d){item=d;name.setText(s(d,"name"));subtitle.setText((s(d,"groupId").isEmpty()?"Prywatna":"Wspólna")+" • "+s(d,"stage")+(s(d,"date").isEmpty()?"":" • "+s(d,"date")));pin.setText(pins.contains(d.getId())?"★":"☆");pin.setContentDescription(pins.contains(d.getId())?"Odepnij listę":"Przypnij listę na górze");settings.setVisibility(s(d,"owner").equals(uid())?View.VISIBLE:View.GONE);}
        }
        /**
         * The search box goes in at root index 2, just after page()'s title and status views. Its
         * text is restored from homeQuery before the watcher is added, so restoring it does not
         * trigger render during construction.
         */
        HomeScreen(){ body.setPadding(0,0,0,0); search.setSingleLine(); search.setTextSize(16); search.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); search.setTextColor(Color.WHITE); search.setHintTextColor(0xffACB3BB); search.setHint("Szukaj listy…"); search.setContentDescription("Szukaj listy po nazwie"); search.setPadding(dp(14),0,dp(14),0); search.setBackground(shape(card)); search.setText(homeQuery); root.addView(search,2,new LinearLayout.LayoutParams(MATCH_PARENT,dp(44)));
            LinearLayout tabs=new LinearLayout(MainActivity.this); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)); tp.setMargins(0,dp(6),0,dp(4)); root.addView(tabs,3,tp);
            // Tab labels double as filter values: "Wszystkie" shows all lists and the other two
            // must equal a list's "stage".
            for(String value:Arrays.asList("Wszystkie","Do kupienia","Na później")){Button b=new Button(MainActivity.this); b.setText(value); b.setTextSize(12); b.setAllCaps(false); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(44),1); lp.setMargins(dp(2),0,dp(2),0); tabs.addView(b,lp); filterButtons.put(value,b); b.setOnClickListener(v->{filter=value;render();});}
            content.setOrientation(LinearLayout.VERTICAL); body.addView(content); empty=text(body,"Wczytywanie list…",15);
            LinearLayout nav=new LinearLayout(MainActivity.this); root.addView(nav,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));
            Button add=navButton(nav,"+ Lista"); add.setTextColor(0xff103D55); add.setBackground(shape(blue)); add.setOnClickListener(v->editList(null));
            navButton(nav,"Domownicy").setOnClickListener(v->house());
            // stop() removes the listeners before signing out, so no callback runs with the
            // signed-out user.
            navButton(nav,"Konto").setOnClickListener(v->new AlertDialog.Builder(MainActivity.this).setTitle(auth.getCurrentUser().getEmail()).setItems(new String[]{"Wyloguj"},(d,w)->{stop();homeQuery="";auth.signOut();login();}).setNegativeButton("Zamknij",null).show());
            // Sources are registered before subscribing so render expects one answer without a
            // household and two with one.
            sources.put("own",new HashMap<>()); if(!group.isEmpty())sources.put("shared",new HashMap<>());
            search.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable e){}public void beforeTextChanged(CharSequence s,int a,int c,int b){}public void onTextChanged(CharSequence s,int a,int b,int c){homeQuery=s.toString();render();}});
            // Subscribes to lists the user owns and, with a household, to lists shared with it. A
            // shared list the user owns comes from both queries but ends up once in lists because
            // render merges by id.
            subscribe(db.collection("lists").whereEqualTo("owner",uid()),"own"); if(!group.isEmpty())subscribe(db.collection("lists").whereEqualTo("groupId",group),"shared"); render(); root.setFocusableInTouchMode(true); root.requestFocus(); }
        Button navButton(LinearLayout parent,String value){Button b=new Button(MainActivity.this); b.setText(value); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackground(shape(card)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1); lp.setMargins(dp(2),0,dp(2),0); parent.addView(b,lp); return b;}
        /**
         * MetadataChanges.INCLUDE makes cache and pending-write changes trigger callbacks, keeping
         * the status line current. Stale tokens are ignored. On error the source is marked failed
         * and its earlier documents stay. Otherwise only the document changes are applied to that
         * source's map.
         */
        void subscribe(Query query,String source){ listeners.add(query.addSnapshotListener(MetadataChanges.INCLUDE,(snap,err)->{if(token!=epoch)return;if(err!=null){failed.add(source);status.setText("Nie udało się odczytać części list");render();return;}failed.remove(source);ready.add(source);cached.put(source,snap.getMetadata().isFromCache());pending.put(source,snap.getMetadata().hasPendingWrites());Map<String,DocumentSnapshot> values=sources.get(source);for(DocumentChange c:snap.getDocumentChanges()){DocumentSnapshot d=c.getDocument();if(c.getType()==DocumentChange.Type.REMOVED)values.remove(d.getId());else values.put(d.getId(),d);}render();})); }
        /**
         * lists is rebuilt from scratch on every render, and a list present in both sources keeps
         * a single entry by id.
         */
        void render(){ if(token!=epoch)return; lists.clear(); for(Map<String,DocumentSnapshot> value:sources.values())lists.putAll(value);
            for(Map.Entry<String,Button> entry:filterButtons.entrySet()){boolean selected=entry.getKey().equals(filter);entry.getValue().setBackground(shape(selected?0xff344D60:card));entry.getValue().setTextColor(selected?blue:Color.WHITE);entry.getValue().setSelected(selected);}
            // Pinned lists come first because false sorts before true, then by accent-free name,
            // then by id so equal names keep a stable order.
            ArrayList<DocumentSnapshot> values=new ArrayList<>(lists.values()); Collections.sort(values,Comparator.comparing((DocumentSnapshot d)->!pins.contains(d.getId())).thenComparing(d->historyKey(s(d,"name"))).thenComparing(d->d.getId()));
            Set<String> visibleIds=new HashSet<>(); int children=0; String query=historyKey(homeQuery);
            // A list shows only if the tab is "Wszystkie" or equals its stage, and its normalised
            // name contains the normalised query; an empty query matches every name.
            for(DocumentSnapshot d:values){ if(!(filter.equals("Wszystkie")||filter.equals(s(d,"stage")))||!historyKey(s(d,"name")).contains(query))continue; visibleIds.add(d.getId());
                HomeRow row=rows.get(d.getId());
                if(row==null){row=new HomeRow();rows.put(d.getId(),row);} row.bind(d);
                // A row is moved only when it is not already at the expected index. Math.min keeps
                // addView's index within range while earlier positions are still being filled.
                if(row.view.getParent()!=content||content.indexOfChild(row.view)!=children){if(row.view.getParent()!=null)((ViewGroup)row.view.getParent()).removeView(row.view);content.addView(row.view,Math.min(children,content.getChildCount()));}
                children++;
            }
            // Rows for lists that no longer pass are removed and forgotten, and are rebuilt if
            // they come back.
            Iterator<Map.Entry<String,HomeRow>> stale=rows.entrySet().iterator(); while(stale.hasNext()){Map.Entry<String,HomeRow>entry=stale.next();if(!visibleIds.contains(entry.getKey())){content.removeView(entry.getValue().view);stale.remove();}}
            // Loading lasts until every expected source has answered, successfully or not.
            boolean loading=ready.size()+failed.size()<sources.size(); empty.setVisibility(children==0?View.VISIBLE:View.GONE);
            empty.setText(loading?"Wczytywanie list…":!failed.isEmpty()?"Nie udało się odczytać list. Sprawdź połączenie i otwórz ekran ponownie.":lists.isEmpty()?"Dodaj pierwszą listę przyciskiem + Lista.":"Brak list pasujących do wyszukiwania i filtra.");
            // For example, 3 of 5 lists passing the filter gives "3 / 5 list". The suffix reports
            // a pending write if any source has one, else cached data, else saved.
            status.setText(!failed.isEmpty()?"Nie udało się odczytać części list":loading?"Wczytywanie…":children+" / "+lists.size()+" list • "+(pending.containsValue(true)?"zapis oczekuje":cached.containsValue(true)?"dane z telefonu":"zapisano")); } }
    void home(){ active=null; page("Twoje listy"); new HomeScreen(); }
    /**
     * A null d creates a document with a fresh id. Delivery is shown as cents/100.0, so 1250 shows
     * "12.5", and Money.cents converts it back. Validation exceptions propagate into dialog(),
     * which keeps the form open. set() overwrites the whole document and records the current user
     * as owner. Turning a private list into a shared one asks for confirmation first.
     */
    void editList(DocumentSnapshot d){ LinearLayout f=col(); EditText name=input(f,"Nazwa listy",d==null?"":s(d,"name")); CheckBox isPrivate=check(f,"Prywatna — tylko dla mnie",d==null||s(d,"groupId").isEmpty()); CheckBox later=check(f,"Na później",d!=null&&s(d,"stage").equals("Na później")); EditText date=input(f,"Planowany termin (opcjonalnie)",d!=null?s(d,"date"):""); EditText delivery=input(f,"Dostawa w zł",d==null?"0":String.valueOf(n(d,"delivery")/100.0),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); dialog("Ustawienia listy",f,()->{ if(val(name).isEmpty())throw new IllegalArgumentException("Wpisz nazwę listy"); if(!isPrivate.isChecked()&&group.isEmpty())throw new IllegalArgumentException("Najpierw utwórz dom lub dołącz do domu w zakładce Domownicy"); long cost=Money.cents(val(delivery)); DocumentReference ref=d==null?db.collection("lists").document():d.getReference(); Map<String,Object> data=m("owner",uid(),"name",val(name),"groupId",isPrivate.isChecked()?"":group,"stage",later.isChecked()?"Na później":"Do kupienia","date",val(date),"delivery",cost); Runnable save=()->ref.set(data).addOnSuccessListener(x->{home();}).addOnFailureListener(this::error); if(d!=null&&s(d,"groupId").isEmpty()&&!isPrivate.isChecked())new AlertDialog.Builder(this).setTitle("Udostępnić całą listę?").setMessage("Domownicy zobaczą wszystkie produkty, ceny i notatki.").setNegativeButton("Anuluj",null).setPositiveButton("Udostępnij",(x,y)->save.run()).show(); else save.run(); }); }
    /**
     * Creating a household writes a random UUID without dashes, 32 hex digits, which is the form
     * the join check accepts. Joining runs a transaction that adds the uid to members only if
     * missing, so joining twice changes nothing. The member count is read once, and the token
     * check stops a late answer from writing into another screen's body.
     */
    void house(){ page("Domownicy"); button(root,"← Wróć do list",this::home); text(body,"Konto: "+auth.getCurrentUser().getEmail(),16); if(group.isEmpty()){button(body,"Utwórz wspólny dom",()->{String id=UUID.randomUUID().toString().replace("-","");db.collection("groups").document(id).set(m("owner",uid(),"members",Arrays.asList(uid()))).addOnSuccessListener(x->setGroup(id)).addOnFailureListener(this::error);});EditText code=input(body,"Kod zaproszenia","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);button(body,"Dołącz do domu",()->{String id=val(code);if(!id.matches("[a-f0-9]{32}")){note("Wklej cały kod zaproszenia");return;}DocumentReference ref=db.collection("groups").document(id);db.runTransaction(t->{DocumentSnapshot d=t.get(ref);if(!d.exists())throw new IllegalArgumentException("Nie ma takiego domu");List<String> list=(List)d.get("members");ArrayList<String> next=new ArrayList<>(list);if(!next.contains(uid())){next.add(uid());t.update(ref,"members",next);}return null;}).addOnSuccessListener(x->setGroup(id)).addOnFailureListener(this::error);});}else{text(body,"Nasz dom",22);text(body,"Kod daje dostęp do wspólnych list. Przekaż go tylko zaproszonej osobie.",15);text(body,group,17).setTextIsSelectable(true);button(body,"Kopiuj kod zaproszenia",()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Zaproszenie",group));note("Skopiowano kod");});int token=epoch;db.collection("groups").document(group).get().addOnSuccessListener(d->{List<?> members=(List<?>)d.get("members");if(members!=null&&token==epoch)text(body,"Liczba domowników: "+members.size(),18);});} }
    /**
     * set() replaces the user document with only groupId. house() is rebuilt only after the write
     * succeeds, so the screen matches the stored household.
     */
    void setGroup(String id){ db.collection("users").document(uid()).set(m("groupId",id)).addOnSuccessListener(x->{group=id;house();}).addOnFailureListener(this::error); }
    /**
     * One undo bar at a time: undoAction reverts the last change and finishUndo is the delayed
     * step that runs if it is not reverted.
     */
    Runnable undoAction, finishUndo; LinearLayout undoBar; final Handler uiHandler=new Handler(Looper.getMainLooper());
    /**
     * The pending finish is removed from the handler. With immediate true it runs now, which
     * commits a deferred action such as a delete instead of dropping it. The fields are cleared
     * before it runs, so nothing is handled twice.
     */
    void clearUndo(boolean immediate){Runnable pending=finishUndo;finishUndo=null;undoAction=null;if(pending!=null){uiHandler.removeCallbacks(pending);if(immediate)pending.run();}if(undoBar!=null){ViewGroup parent=(ViewGroup)undoBar.getParent();if(parent!=null)parent.removeView(undoBar);undoBar=null;}}
    /**
     * Any earlier undo is settled first. The bar goes just before root's last child. Undo reads
     * the action before clearUndo nulls it and skips the finish step. After 7000 ms finishUndo
     * clears its own field first, so clearUndo(false) does not treat it as still pending, then
     * runs finish.
     */
    void offerUndo(String message,Runnable undo,Runnable finish){clearUndo(true);undoAction=undo;undoBar=new LinearLayout(this);undoBar.setGravity(Gravity.CENTER_VERTICAL);undoBar.setBackground(shape(card));undoBar.setPadding(dp(12),0,dp(6),0);TextView label=text(undoBar,message,14);label.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));Button undoButton=new Button(this);undoButton.setText("Cofnij");undoButton.setAllCaps(false);undoButton.setTextColor(blue);undoButton.setBackgroundColor(Color.TRANSPARENT);undoBar.addView(undoButton,new LinearLayout.LayoutParams(dp(90),dp(48)));root.addView(undoBar,root.getChildCount()-1,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));undoButton.setOnClickListener(v->{Runnable action=undoAction;clearUndo(false);if(action!=null)action.run();});finishUndo=()->{finishUndo=null;clearUndo(false);if(finish!=null)finish.run();};uiHandler.postDelayed(finishUndo,7000);}

    /**
     * previous is the bought value from the snapshot the user acted on, and undo writes it back.
     */
    void markBought(DocumentSnapshot item,boolean value){ boolean previous=Boolean.TRUE.equals(item.getBoolean("bought")); int token=epoch; Runnable[] ownUndo={null};
        // The write goes out at once and undo is a transaction that restores previous only if
        // bought still equals value, so a newer change by someone else is kept. ownUndo is filled
        // after offerUndo, and a failed write removes the bar only if it still belongs to this
        // change and the screen has not changed.
        item.getReference().update("bought",value).addOnFailureListener(e->{if(token==epoch&&undoAction==ownUndo[0])clearUndo(false);error(e);}); offerUndo((value?"Kupione: ":"Do kupienia: ")+s(item,"name"),()->db.runTransaction(t->{DocumentSnapshot d=t.get(item.getReference());if(!d.exists())throw new IllegalStateException("Produkt został usunięty.");if(Boolean.TRUE.equals(d.getBoolean("bought"))!=value)throw new IllegalStateException("Stan produktu już się zmienił. Nie nadpisano zmian.");t.update(item.getReference(),"bought",previous);return null;}).addOnFailureListener(this::error),null); ownUndo[0]=undoAction; }
    // path of the item hidden while its deletion can still be undone
    String pendingDeletePath=""; ShoppingScreen shoppingScreen; final class ShoppingScreen {
        /**
         * documents holds the latest snapshot of each item by id. rows and groups cache views by
         * id and by category so renders reuse them.
         */
        final int token=epoch; final DocumentSnapshot list; final LinearLayout products=new LinearLayout(MainActivity.this); final Button boughtToggle; final TextView sum; final ScrollView scroll;
        final Map<String,ProductRow> rows=new HashMap<>(); final Map<String,CategoryGroup> groups=new HashMap<>(); final Map<String,DocumentSnapshot> documents=new HashMap<>();
        /**
         * generation counts renders so a deferred scroll correction can tell whether a newer
         * render came after it.
         */
        String details=""; int generation=0; final class ProductRow {
            /**
             * binding is true while bind() sets the checkbox, so the change listener does not
             * write the bought value back to Firestore.
             */
            final LinearLayout view=new LinearLayout(MainActivity.this); final CheckBox box=new CheckBox(MainActivity.this); final TextView label=new TextView(MainActivity.this); final TextView amount=new TextView(MainActivity.this); DocumentSnapshot item; boolean binding;
            ProductRow(){view.setGravity(Gravity.CENTER_VERTICAL);view.setPadding(0,0,dp(6),0);view.addView(box,new LinearLayout.LayoutParams(dp(48),dp(48)));box.setButtonTintList(ColorStateList.valueOf(blue));label.setTextColor(Color.WHITE);label.setTextSize(18);label.setGravity(Gravity.CENTER_VERTICAL);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);label.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));label.setMinHeight(dp(52));view.addView(label,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));amount.setTextColor(0xffBFCBD6);amount.setTextSize(13);amount.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);amount.setPadding(dp(8),0,0,0);view.addView(amount,new LinearLayout.LayoutParams(WRAP_CONTENT,dp(52)));
                box.setOnCheckedChangeListener((button,checked)->{if(!binding&&item!=null)markBought(item,checked);});label.setOnClickListener(v->editItem(ShoppingScreen.this.list,item));amount.setOnClickListener(v->editItem(ShoppingScreen.this.list,item));view.setOnClickListener(v->editItem(ShoppingScreen.this.list,item));}
            /**
             * When the data is unchanged only the snapshot reference is swapped and the views stay
             * as they are. The amount line shows quantity and unit, plus a total from Money when a
             * price exists. The drag gesture is attached to both the label and the whole row.
             */
            void bind(DocumentSnapshot value){if(item!=null&&Objects.equals(item.getData(),value.getData())){item=value;return;}item=value;binding=true;boolean checked=Boolean.TRUE.equals(value.getBoolean("bought"));box.setChecked(checked);box.setContentDescription("Kupione: "+s(value,"name"));label.setText(s(value,"name")+(s(value,"addedByName").isEmpty()?"":"\nDodał(a): "+s(value,"addedByName")));label.setAlpha(checked?.55f:1f);amount.setText(s(value,"quantity")+" "+s(value,"unit")+(value.get("price")==null?"":"\n"+Money.format(Money.total(n(value,"price"),s(value,"quantity")))));enableCategoryGesture(label,value);enableCategoryGesture(view,value);binding=false;}
        }
        final class CategoryGroup {
            final LinearLayout view=col(),contents=new LinearLayout(MainActivity.this);
            /**
             * The collapse state key is "listId/category" in the activity-wide set, so it survives
             * re-renders and reopening the list during this activity. Tapping the header flips
             * visibility, the stored key and the arrow together.
             */
            CategoryGroup(String category){view.setPadding(dp(10),dp(4),dp(10),dp(6));view.setBackground(shape(categoryColor(category)));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.setMargins(0,dp(5),0,dp(7));view.setLayoutParams(p);String key=list.getId()+"/"+category;LinearLayout top=new LinearLayout(MainActivity.this);top.setGravity(Gravity.CENTER_VERTICAL);view.addView(top);TextView title=text(top,category,18);title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));title.setGravity(Gravity.CENTER_VERTICAL);title.setLayoutParams(new LinearLayout.LayoutParams(0,dp(52),1));setIcon(title,ShoppingIcons.category(category),36);TextView marker=text(top,collapsedCategories.contains(key)?"⌄":"⌃",22);marker.setGravity(Gravity.CENTER);marker.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48)));contents.setOrientation(LinearLayout.VERTICAL);view.addView(contents);contents.setVisibility(collapsedCategories.contains(key)?View.GONE:View.VISIBLE);top.setOnClickListener(v->{boolean hide=contents.getVisibility()==View.VISIBLE;contents.setVisibility(hide?View.GONE:View.VISIBLE);if(hide)collapsedCategories.add(key);else collapsedCategories.remove(key);marker.setText(hide?"⌄":"⌃");});}
        }
        /**
         * scroll is body's ScrollView parent from page(). boughtToggle, and later the add button,
         * are read back as the last child right after button() adds them. The summary and action
         * buttons sit in root below the scroll area.
         */
        ShoppingScreen(DocumentSnapshot list){ this.list=list; body.setPadding(0,0,0,0); scroll=(ScrollView)body.getParent(); text(body,(s(list,"groupId").isEmpty()?"Prywatna":"Wspólna")+" • "+s(list,"stage"),13); if(!s(list,"date").isEmpty())text(body,"Termin: "+s(list,"date"),13); products.setOrientation(LinearLayout.VERTICAL); body.addView(products); button(body,"Pokaż kupione",()->{bought=!bought;render();}); boughtToggle=(Button)body.getChildAt(body.getChildCount()-1); sum=text(root,"Wczytywanie…",15); sum.setMinHeight(dp(48)); sum.setContentDescription("Podsumowanie kosztów. Dotknij, aby zobaczyć szczegóły."); sum.setOnClickListener(v->new AlertDialog.Builder(MainActivity.this).setTitle("Koszty listy").setMessage(details).setPositiveButton("OK",null).show()); button(root,"+ Dodaj produkt",()->quickAdd(list)); Button addProduct=(Button)root.getChildAt(root.getChildCount()-1); addProduct.setBackground(shape(blue)); addProduct.setTextColor(0xff103D55); button(root,"← Wszystkie listy",MainActivity.this::home); listeners.add(list.getReference().collection("items").addSnapshotListener(MetadataChanges.INCLUDE,(s,error)->{if(token!=epoch)return;if(error!=null){status.setText("Nie udało się odczytać listy");error(error);return;}
                // The status reflects whether local writes are pending or the data came from
                // cache.
                status.setText(s.getMetadata().hasPendingWrites()?"Zmiany czekają na zapis":s.getMetadata().isFromCache()?"Dane z telefonu • czekam na połączenie":"Zapisano");
                boolean changed=false;
                // changed is set only for removals and for documents whose data actually differs.
                // Each new or changed item is offered to the history without replacing an existing
                // entry.
                for(DocumentChange change:s.getDocumentChanges()){DocumentSnapshot d=change.getDocument();if(change.getType()==DocumentChange.Type.REMOVED)changed|=documents.remove(d.getId())!=null;else{DocumentSnapshot previous=documents.put(d.getId(),d);if(previous==null||!Objects.equals(previous.getData(),d.getData())){changed=true;rememberProduct(d.getData());}}}
                // Callbacks that only change metadata skip the rebuild, except the first
                // (generation 0), so an empty list still renders once.
                if(changed||generation==0)render();
            })); }
        /**
         * Before rebuilding, the current scroll offset and the screen tops of product rows in the
         * viewport are recorded for the correction posted at the end.
         */
        void render(){ if(token!=epoch)return; int pass=++generation; int oldY=scroll.getScrollY(); ArrayList<View> anchors=new ArrayList<>(); ArrayList<Integer> tops=new ArrayList<>(); int[] listOrigin=new int[2]; scroll.getLocationOnScreen(listOrigin);
            for(ProductRow row:rows.values()){if(!row.view.isShown())continue;int[] location=new int[2]; row.view.getLocationOnScreen(location); if(location[1]+row.view.getHeight()>listOrigin[1]&&location[1]<listOrigin[1]+scroll.getHeight()){anchors.add(row.view);tops.add(location[1]);}}
            long total=0,remaining=0;int missing=0,remainingMissing=0,boughtCount=0; List<DocumentSnapshot> source=new ArrayList<>(documents.values());
            // Items are grouped by accent-free category, ordered by name inside each group, with
            // the id breaking ties.
            Collections.sort(source,Comparator.comparing((DocumentSnapshot d)->historyKey(s(d,"category"))).thenComparing(d->historyKey(s(d,"name"))).thenComparing(d->d.getId()));
            Set<String> visibleIds=new HashSet<>(),visibleCategories=new HashSet<>(); Map<String,Integer> nextRows=new HashMap<>(); int nextGroups=0;
            for(DocumentSnapshot d:source){
                // The item awaiting a deletion that can be undone is skipped, so it disappears at
                // once and leaves the totals.
                if(d.getReference().getPath().equals(pendingDeletePath))continue;
                boolean checked=Boolean.TRUE.equals(d.getBoolean("bought")); if(checked)boughtCount++;
                // Items without a price only increase missing. addExact throws ArithmeticException
                // on overflow rather than wrapping. remaining counts only unbought items.
                if(d.get("price")==null)missing++;else{long line=Money.total(n(d,"price"),s(d,"quantity"));total=Math.addExact(total,line);if(!checked)remaining=Math.addExact(remaining,line);}
                if(d.get("price")==null&&!checked)remainingMissing++;
                // Bought items are counted above before being hidden, so the toggle label and
                // totals include them either way.
                if(checked&&!bought)continue;
                // A category group is created on first need and placed once per render at the next
                // group index.
                String category=s(d,"category"); CategoryGroup group=groups.get(category); if(group==null){group=new CategoryGroup(category);groups.put(category,group);} if(visibleCategories.add(category)) place(products,group.view,nextGroups++);
                ProductRow row=rows.get(d.getId()); if(row==null){row=new ProductRow();rows.put(d.getId(),row);} row.bind(d);
                // nextRows keeps a separate position counter for each category's container.
                int index=nextRows.containsKey(category)?nextRows.get(category):0; place(group.contents,row.view,index); nextRows.put(category,index+1); visibleIds.add(d.getId());
            }
            for(Iterator<Map.Entry<String,ProductRow>> i=rows.entrySet().iterator();i.hasNext();){ Map.Entry<String,ProductRow>entry=i.next(); if(!visibleIds.contains(entry.getKey())){detach(entry.getValue().view);i.remove();}}
            // A group whose items are all hidden, for example all bought while bought items are
            // hidden, is detached and dropped.
            for(Iterator<Map.Entry<String,CategoryGroup>> i=groups.entrySet().iterator();i.hasNext();){ Map.Entry<String,CategoryGroup>entry=i.next(); if(!visibleCategories.contains(entry.getKey())){detach(entry.getValue().view);i.remove();}}
            boughtToggle.setText((bought?"Ukryj":"Pokaż")+" kupione ("+boughtCount+")");
            // The summary line shows only the unbought total and flags how many unbought items
            // lack a price. The details dialog adds the full total, delivery and their sum.
            long delivery=n(list,"delivery"); sum.setText("Do kupienia: "+Money.format(remaining)+(remainingMissing>0?" • suma niepełna ("+remainingMissing+" bez ceny)":"")+"  ⌄"); details="Produkty: "+Money.format(total)+"\nDostawa: "+Money.format(delivery)+"\nRazem: "+Money.format(Math.addExact(total,delivery))+"\nPozostałe produkty: "+Money.format(remaining)+"\nProdukty bez ceny: "+missing;
            // after re-layout, keep the topmost previously visible row at the same screen position
            scroll.post(()->{if(token!=epoch||pass!=generation||scroll.getScrollY()!=oldY)return;View nearest=null;int nearestTop=Integer.MAX_VALUE;for(int i=0;i<anchors.size();i++){View view=anchors.get(i);if(view.isShown()&&tops.get(i)<nearestTop){nearest=view;nearestTop=tops.get(i);}}if(nearest!=null){int[] newTop=new int[2];nearest.getLocationOnScreen(newTop);scroll.scrollBy(0,newTop[1]-nearestTop);}});
        }
        void detach(View view){ if(view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view); }
        /**
         * Returns early when the view is already at that index, which avoids a detach and re-add.
         */
        void place(LinearLayout parent,View view,int index){ if(view.getParent()==parent&&parent.indexOfChild(view)==index)return; detach(view); parent.addView(view,Math.min(index,parent.getChildCount())); }
    }
    /**
     * Any earlier undo is settled before this one. pendingDeletePath is set only after both
     * clearUndo calls, since a previous delete's finish resets it to "". Undo only clears the path
     * and re-renders. The finish step clears it and deletes the document, and a failed delete
     * re-renders so the item shows again.
     */
    void removeWithUndo(DocumentSnapshot item){ clearUndo(true); offerUndo("Usunięto: "+s(item,"name"),()->{pendingDeletePath="";if(shoppingScreen!=null)shoppingScreen.render();},()->{ pendingDeletePath=""; item.getReference().delete().addOnFailureListener(e->{if(shoppingScreen!=null)shoppingScreen.render();error(e);}); }); pendingDeletePath=item.getReference().getPath(); if(shoppingScreen!=null)shoppingScreen.render(); }
    /**
     * shoppingScreen is set after page(), because page()'s stop() resets it to null.
     */
    void open(DocumentSnapshot list){ active=list; page(s(list,"name")); shoppingScreen=new ShoppingScreen(list); }
    /**
     * Matches on the accent-free key, so "Mięso i wędliny" becomes "mieso i wedliny" and hits the
     * "mieso" check. "Warzywa i owoce" matches the first check; other names get the default
     * colour.
     */
    int categoryColor(String category){ String key=historyKey(category); if(key.contains("warzyw")||key.contains("owoc"))return 0xff3D4938; if(key.contains("mieso"))return 0xff4B4743; if(key.contains("nabial"))return 0xff4E452C; if(key.contains("pieczyw"))return 0xff493B43; if(key.equals("inne"))return 0xff164632; return 0xff303840; }
    /**
     * Trims, lowercases, splits accented letters and drops the combining marks. ł has no
     * decomposition, so it is replaced separately. "  Żółć " becomes "zolc".
     */
    String historyKey(String value){ return Normalizer.normalize(value.trim().toLowerCase(new Locale("pl")),Normalizer.Form.NFD).replaceAll("\\p{M}","").replace('ł','l'); }
    /**
     * Saves name, category and unit as JSON under the accent-free name. A non-explicit call never
     * replaces an existing entry, so list snapshots cannot overwrite an explicit choice, and an
     * identical value is not written again. A null category or unit removes that key from the
     * JSON, and historyEntries then uses its defaults.
     */
    SharedPreferences productHistory(){return getSharedPreferences("product_history_"+uid(),MODE_PRIVATE);} void rememberProduct(Map<String,Object> data){rememberProduct(data,false);} void rememberProduct(Map<String,Object> data,boolean explicit){ if(data==null||!(data.get("name") instanceof String)||((String)data.get("name")).trim().isEmpty())return; try{JSONObject entry=new JSONObject();entry.put("name",data.get("name"));entry.put("category",data.get("category"));entry.put("unit",data.get("unit"));String key=historyKey((String)data.get("name"));String value=entry.toString();if(!explicit&&productHistory().contains(key))return;if(!value.equals(productHistory().getString(key,"")))productHistory().edit().putString(key,value).apply();}catch(Exception ignored){} }
    /**
     * Keeps a use count under the key and the last use time under "last/"+key in a separate
     * preferences file.
     */
    SharedPreferences historyUsage(){return getSharedPreferences("product_usage_"+uid(),MODE_PRIVATE);} void usedProduct(String value){String key=historyKey(value);SharedPreferences p=historyUsage();p.edit().putLong(key,p.getLong(key,0)+1).putLong("last/"+key,System.currentTimeMillis()).apply();}
    /**
     * Builds one map per stored JSON entry, defaulting category to "Inne", unit to "szt." and
     * usage to 0L. Entries that fail to parse are skipped.
     */
    ArrayList<Map<String,Object>> historyEntries(){ArrayList<Map<String,Object>>items=new ArrayList<>();Map<String,?>usage=historyUsage().getAll();for(Object raw:productHistory().getAll().values())try{JSONObject entry=new JSONObject((String)raw);String name=entry.getString("name"),key=historyKey(name);items.add(m("name",name,"key",key,"category",entry.optString("category","Inne"),"unit",entry.optString("unit","szt."),"count",usage.containsKey(key)?usage.get(key):0L,"last",usage.containsKey("last/"+key)?usage.get("last/"+key):0L));}catch(Exception ignored){}return items;}
    /**
     * matchRank gives 0 for exact, 1 for prefix and 2 for other matches. quickAdd opens a
     * full-screen dialog whose results come from product history, with a last row for a new name
     * when nothing matches exactly.
     */
    int matchRank(String key,String query){return key.equals(query)?0:key.startsWith(query)?1:2;} void quickAdd(DocumentSnapshot list){ Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout content=col(); content.setBackgroundColor(bg); button(content,"‹  Wróć do listy",dialog::dismiss); ListView results=new ListView(this); results.setDividerHeight(dp(5)); content.addView(results,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    // onList maps accent-free names to items on this list and prefers an unbought one. changing
    // blocks repeat taps on a name while a write is in flight. The minus button appears only for
    // unbought items, and its transaction subtracts one but never goes below 1: 1.5 becomes "1",
    // and 1 is left unchanged.
    EditText search=input(content,"Szukaj w historii lub wpisz nowy produkt",""); search.setHint("Np. mleko"); search.setHintTextColor(0xffACB3BB); ArrayList<Map<String,Object>> shown=new ArrayList<>(); ArrayList<Map<String,Object>> history=historyEntries(); Runnable[] reloadRef={()->{}}; TextView quickStatus=text(content,"Najczęściej dodawane • + dodaje produkt",12); quickStatus.setTextColor(blue); Map<String,DocumentSnapshot> onList=new HashMap<>(); Set<String> changing=new HashSet<>(); BaseAdapter adapter=new BaseAdapter(){public int getCount(){return shown.size();}public Object getItem(int p){return shown.get(p);}public long getItemId(int p){return p;}public View getView(int p,View old,ViewGroup parent){ Map<String,Object> value=shown.get(p); String name=(String)value.get("name"); String key=historyKey(name); DocumentSnapshot existing=onList.get(key); LinearLayout row=new LinearLayout(MainActivity.this); row.setGravity(Gravity.CENTER_VERTICAL); TextView label=new TextView(MainActivity.this); label.setText(name); label.setTextColor(Color.WHITE); label.setTextSize(18); label.setGravity(Gravity.CENTER_VERTICAL); label.setIncludeFontPadding(false); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); label.setMinHeight(dp(58)); label.setPadding(dp(4),dp(6),dp(8),dp(6)); setIcon(label,ShoppingIcons.category((String)value.get("category")),38); row.addView(label,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView status=new TextView(MainActivity.this); status.setTextColor(0xffBBC3CA); status.setTextSize(14); status.setGravity(Gravity.CENTER_VERTICAL); status.setMaxWidth(dp(84)); status.setText(existing==null?"":(Boolean.TRUE.equals(existing.getBoolean("bought"))?"Kupione ":"Na liście ")+s(existing,"quantity")); row.addView(status); if(existing!=null&&!Boolean.TRUE.equals(existing.getBoolean("bought"))){ Button decrease=new Button(MainActivity.this); decrease.setText("−"); decrease.setTextSize(24); decrease.setTextColor(0xffEF7E78); decrease.setBackgroundColor(Color.TRANSPARENT); row.addView(decrease,new LinearLayout.LayoutParams(dp(48),dp(48))); decrease.setContentDescription("Zmniejsz ilość "+name); decrease.setEnabled(!changing.contains(key)); decrease.setOnClickListener(v->{if(!changing.add(key))return;notifyDataSetChanged();db.runTransaction(t->{DocumentSnapshot latest=t.get(existing.getReference());if(!latest.exists())throw new IllegalStateException("Produkt usunięto");BigDecimal quantity=new BigDecimal(s(latest,"quantity"));if(quantity.compareTo(BigDecimal.ONE)>0)t.update(existing.getReference(),"quantity",quantity.subtract(BigDecimal.ONE).max(BigDecimal.ONE).stripTrailingZeros().toPlainString());return null;}).addOnSuccessListener(unused->{changing.remove(key);notifyDataSetChanged();}).addOnFailureListener(e->{changing.remove(key);notifyDataSetChanged();error(e);});});}
            Button button=new Button(MainActivity.this); button.setText("+"); button.setTextSize(26); button.setTextColor(0xff8AC995); button.setBackgroundColor(Color.TRANSPARENT); row.addView(button,new LinearLayout.LayoutParams(dp(48),dp(48))); button.setContentDescription("Dodaj "+name);
            // Disabled while a write for the same name is in flight; changing.add in the click
            // handler also guards against a second tap.
            button.setEnabled(!changing.contains(key));
            // A new name is created with quantity "1" and its author, and the history entry is
            // written explicitly. An existing item is updated in a transaction: if bought it
            // restarts at 1 as unbought, otherwise it gains one, capped at 99999.999. On success
            // the search is cleared only if unchanged since the tap.
            button.setOnClickListener(v->{if(!changing.add(key))return; String draft=val(search); quickStatus.setText("Zapisuję: "+name); notifyDataSetChanged(); DocumentReference ref=existing==null?list.getReference().collection("items").document():existing.getReference(); Task<?> write; if(existing==null){Map<String,Object> creation=m("name",name,"category",value.get("category"),"unit",value.get("unit"),"quantity","1","note","","url","","price",null,"bought",false);addAuthor(creation);write=ref.set(creation).addOnSuccessListener(u->rememberProduct(creation,true));}else write=db.runTransaction(t->{DocumentSnapshot latest=t.get(ref);if(!latest.exists())throw new IllegalStateException("Produkt usunięto. Spróbuj ponownie.");BigDecimal quantity=Boolean.TRUE.equals(latest.getBoolean("bought"))?BigDecimal.ONE:new BigDecimal(s(latest,"quantity")).add(BigDecimal.ONE);if(quantity.compareTo(new BigDecimal("99999.999"))>0)throw new IllegalArgumentException("Osiągnięto maksymalną ilość");t.update(ref,"quantity",quantity.stripTrailingZeros().toPlainString(),"bought",false);return null;}); write.addOnSuccessListener(unused->{usedProduct(name);changing.remove(key);history.clear();history.addAll(historyEntries());quickStatus.setText("Dodano: "+name);if(val(search).equals(draft))search.setText("");reloadRef[0].run();}).addOnFailureListener(e->{changing.remove(key);notifyDataSetChanged();error(e);});}); return row;} };
    // Keeps history entries whose key contains the query, ordered by match rank, then use count
    // and last use (both descending), then key. If the query is not empty and has no exact match,
    // the typed text is added last with default category and unit; "mle" would list "mleko" before
    // names only containing it, then a new "mle".
    Runnable reload=()->{shown.clear(); String query=historyKey(val(search)); boolean exact=false; for(Map<String,Object> value:history){ String key=(String)value.get("key"); if(key.equals(query))exact=true; if(key.contains(query))shown.add(value); } shown.sort((a,b)->{String ka=(String)a.get("key"),kb=(String)b.get("key"); int rank=Integer.compare(matchRank(ka,query),matchRank(kb,query)); if(rank!=0)return rank; int byFrequency=Long.compare(((Number)b.get("count")).longValue(),((Number)a.get("count")).longValue()); if(byFrequency!=0)return byFrequency; int byRecent=Long.compare(((Number)b.get("last")).longValue(),((Number)a.get("last")).longValue()); return byRecent!=0?byRecent:ka.compareTo(kb);}); if(!query.isEmpty()&&!exact)shown.add(m("name",val(search),"category","Inne","unit","szt.")); adapter.notifyDataSetChanged(); }; reloadRef[0]=reload;
    // This listener is not in listeners, so stop() does not remove it; the dialog's dismiss
    // listener does. Each snapshot rebuilds onList, refreshes the history and reloads the results.
    results.setAdapter(adapter); search.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable e){}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){reload.run();}}); ListenerRegistration itemSnapshot=list.getReference().collection("items").addSnapshotListener((s,e)->{if(e!=null){error(e);return;}onList.clear();for(DocumentSnapshot d:s){rememberProduct(d.getData());String key=historyKey(s(d,"name"));DocumentSnapshot previous=onList.get(key);if(previous==null||Boolean.TRUE.equals(previous.getBoolean("bought")))onList.put(key,d);}history.clear();history.addAll(historyEntries());reload.run();});
        // The keyboard is requested 150 ms after showing, and only if the dialog is still open.
        dialog.setOnDismissListener(done->itemSnapshot.remove());reload.run(); dialog.setContentView(content); Window window=dialog.getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); dialog.show(); window.setLayout(MATCH_PARENT,MATCH_PARENT); search.requestFocus(); search.postDelayed(()->{if(dialog.isShowing())((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);},150); }
    /**
     * Add-or-edit sheet. The category lives in an EditText that is never added to a layout, so
     * categoryPicker can write into it and its watcher updates the visible label.
     */
    void editItem(DocumentSnapshot list,DocumentSnapshot item){ Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout content=col(); content.setBackground(shape(card)); TextView handle=text(content,"━━━━",12); handle.setGravity(Gravity.CENTER); handle.setTextColor(0xff79828C); text(content,item==null?"Dodaj produkt":"Edytuj produkt",21); if(item!=null)text(content,s(item,"addedByName").isEmpty()?"Autor: brak danych (starszy wpis)":"Dodał(a): "+s(item,"addedByName"),12); ScrollView pageScroll=new ScrollView(this); LinearLayout f=col(); pageScroll.addView(f); content.addView(pageScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); EditText name=input(f,"Produkt",item==null?"":s(item,"name")); EditText note=input(f,"Opis / marka / rozmiar",item==null?"":s(item,"note")); EditText category=new EditText(this); category.setText(item==null?"Inne":s(item,"category")); TextView categoryButton=text(f,"",17); categoryButton.setMinHeight(dp(52)); categoryButton.setGravity(Gravity.CENTER_VERTICAL); categoryButton.setBackground(shape(0xff222222)); Runnable updateCategory=()->{categoryButton.setText("Kategoria: "+val(category));setIcon(categoryButton,ShoppingIcons.category(val(category)),36);}; updateCategory.run(); categoryButton.setOnClickListener(v->categoryPicker(category)); category.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable e){}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){updateCategory.run();}});
    EditText qty=quantityInput(f,item==null?"1":s(item,"quantity")); EditText unit=input(f,"Jednostka",item==null?"szt.":s(item,"unit"));
        // Unit shortcuts only fill the unit field and the user can still type any unit.
        LinearLayout units=new LinearLayout(this); f.addView(units); for(String u:Arrays.asList("szt.","l","kg","ml","g")){Button b=new Button(this); b.setText(u); b.setAllCaps(false); b.setTextColor(blue); b.setBackground(shape(0xff363B41)); units.addView(b,new LinearLayout.LayoutParams(0,dp(48),1)); b.setOnClickListener(v->unit.setText(u));}
        // The price and link fields start hidden and the button toggles them.
        LinearLayout details=col(); button(f,"Cena i link ▾",()->details.setVisibility(details.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE)); f.addView(details); details.setVisibility(View.GONE);
        // A stored price of 399 cents shows as "3.99" and 250 as "2.5".
        EditText price=input(details,"Cena za jednostkę w zł",item!=null&&item.get("price")!=null?String.valueOf(n(item,"price")/100.0):"",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); EditText url=input(details,"Link do produktu",item==null?"":s(item,"url"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        if(item!=null&&!s(item,"url").isEmpty())button(details,"Otwórz link",()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(s(item,"url"))));}catch(Exception e){error(e);}});
        // The sheet closes before the delete so the undo bar shows on the list screen.
        if(item!=null)button(f,"Usuń produkt",()->new AlertDialog.Builder(this).setTitle("Usunąć produkt?").setNegativeButton("Anuluj",null).setPositiveButton("Usuń",(x,y)->{dialog.dismiss();removeWithUndo(item);}).show());
        LinearLayout actions=new LinearLayout(this); content.addView(actions); Button cancel=new Button(this); cancel.setText("Anuluj"); cancel.setAllCaps(false); cancel.setTextColor(blue); GradientDrawable cancelShape=shape(card); cancelShape.setStroke(dp(1),blue); cancel.setBackground(cancelShape); actions.addView(cancel,new LinearLayout.LayoutParams(0,dp(52),1)); cancel.setOnClickListener(v->dialog.dismiss());
        Button save=new Button(this); save.setText("Zapisz"); save.setAllCaps(false); save.setTextColor(0xff103D55); save.setBackground(shape(blue)); actions.addView(save,new LinearLayout.LayoutParams(0,dp(52),1));
        // Money.total is called with 1L and then with the price only so its exceptions reject bad
        // input before anything is written. A link must be http or https with a host. merge keeps
        // fields missing from data, such as bought and author on an edit. Only new items get
        // bought=false and an author. The button stays disabled until the write fails.
        save.setOnClickListener(v->{try{if(val(name).isEmpty()) throw new IllegalArgumentException("Wpisz nazwę"); if(!val(qty).replace(',','.').matches("(0|[1-9][0-9]{0,4})([.][0-9]{1,3})?")) throw new IllegalArgumentException("Ilość: maksymalnie 5 cyfr i 3 miejsca po przecinku"); Money.total(1L,val(qty)); Long value=val(price).isEmpty()?null:Money.cents(val(price)); if(value!=null)Money.total(value,val(qty)); String link=val(url); if(!link.isEmpty()&&(!Arrays.asList("http","https").contains(Uri.parse(link).getScheme())||Uri.parse(link).getHost()==null))throw new IllegalArgumentException("Link musi zaczynać się od https:// lub http://"); Map<String,Object>data=m("name",val(name),"note",val(note),"category",val(category).isEmpty()?"Inne":val(category),"quantity",val(qty).replace(',','.'),"unit",val(unit),"price",value,"url",link); DocumentReference ref=item==null?list.getReference().collection("items").document():item.getReference(); if(item==null){data.put("bought",false);addAuthor(data);}save.setEnabled(false); ref.set(data,SetOptions.merge()).addOnSuccessListener(x->{rememberProduct(data,true);if(item==null)usedProduct(val(name));dialog.dismiss();}).addOnFailureListener(e->{save.setEnabled(true);error(e);});}catch(Exception e){error(e);}}); dialog.setContentView(content); Window window=dialog.getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.BOTTOM); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); dialog.show(); Rect visible=new Rect(); root.getWindowVisibleDisplayFrame(visible); window.setLayout(MATCH_PARENT,(int)(visible.height()*0.88)); }

    /**
     * The author name is the display name, else the part of the email before "@", else "Domownik",
     * cut to 80 characters. createdAt is filled by the server.
     */
    void addAuthor(Map<String,Object> data){FirebaseUser user=auth.getCurrentUser();String name=user.getDisplayName();if(name==null||name.trim().isEmpty()){String email=user.getEmail();name=email==null?"Domownik":email.split("@")[0];}if(name.length()>80)name=name.substring(0,80);data.put("addedByUid",user.getUid());data.put("addedByName",name);data.put("createdAt",FieldValue.serverTimestamp());}
    /**
     * Back closes the drag popup first, then goes home from a list, and otherwise uses the default
     * behaviour.
     */
    @Override public void onBackPressed(){if(categoryDrop!=null){categoryDrop.dismiss();return;}if(auth.getCurrentUser()!=null&&active!=null)home();else super.onBackPressed();}
    /**
     * stop() runs clearUndo(true), so a delete still waiting for its undo window is committed
     * before the listeners are removed.
     */
    @Override public void onDestroy(){ stop(); super.onDestroy(); }
}
