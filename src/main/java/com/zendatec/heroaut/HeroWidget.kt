/*
 * For every widget id being updated, inflates the hero_widget layout and wires its image to an
 * immutable PendingIntent that opens MainActivity. It then pushes those views to the manager.
 */
package com.zendatec.heroaut

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** Widget HOME con immagine. Tocco -> apre MainActivity. Statico. */
class HeroWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val v = RemoteViews(context.packageName, R.layout.hero_widget)
            // Request code 0 with the same intent yields one shared PendingIntent for all
            // instances, refreshed rather than duplicated.
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            v.setOnClickPendingIntent(R.id.hero_widget_img, open)
            mgr.updateAppWidget(id, v)
        }
    }
}
