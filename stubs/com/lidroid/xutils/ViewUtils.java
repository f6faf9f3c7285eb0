// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills the @ViewInject fields of an Activity, Fragment or other holder from its view tree and binds
 * its @OnClick and @OnCompoundButtonCheckedChange methods as listeners, by reflection. The holder's
 * class and its superclasses are searched, up to the framework's own classes. An id that is not in
 * the tree is skipped.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        inject(activity, new Finder(activity, null));
    }

    /**
     * Only two entry points exist here, while xUtils also has inject(View) and overloads for
     * preference screens.
     */
    public static void inject(Object handler, View view) {
        inject(handler, new Finder(null, view));
    }

    private static final class Finder {
        private final Activity activity;
        private final View view;

        Finder(Activity activity, View view) {
            this.activity = activity;
            this.view = view;
        }

        View find(int id) {
            return activity != null ? activity.findViewById(id) : view.findViewById(id);
        }
    }

    private static void inject(final Object handler, Finder finder) {
        for (Class<?> cls = handler.getClass(); cls != null && !isFrameworkClass(cls); cls = cls.getSuperclass()) {
            // Only @ViewInject fields are filled, while xUtils also fills @ResInject fields from
            // resources and @PreferenceInject fields.
            for (Field field : cls.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject == null) {
                    continue;
                }
                View v = finder.find(viewInject.value());
                if (v == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(handler, v);
                } catch (Exception e) {
                    LogUtils.e("ViewInject " + cls.getSimpleName() + "." + field.getName(), e);
                }
            }
            // Only @OnClick and @OnCompoundButtonCheckedChange are bound, while xUtils also binds
            // its other event annotations, such as @OnLongClick and @OnItemClick.
            for (final Method method : cls.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick != null) {
                    method.setAccessible(true);
                    for (int id : onClick.value()) {
                        View v = finder.find(id);
                        if (v != null) {
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View clicked) {
                                    invoke(handler, method, clicked);
                                }
                            });
                        }
                    }
                }
                OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
                if (onChecked != null) {
                    method.setAccessible(true);
                    for (int id : onChecked.value()) {
                        View v = finder.find(id);
                        if (v instanceof CompoundButton) {
                            ((CompoundButton) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    invoke(handler, method, buttonView, isChecked);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }

    /** Calls the method with as many of the listener's arguments as it takes. */
    private static void invoke(Object handler, Method method, Object... args) {
        Object[] passed = new Object[method.getParameterTypes().length];
        System.arraycopy(args, 0, passed, 0, Math.min(passed.length, args.length));
        try {
            method.invoke(handler, passed);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
