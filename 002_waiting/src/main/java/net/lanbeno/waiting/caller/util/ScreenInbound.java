/*
 * Base for screen controllers that lets the user drag the main stage by a chosen node while
 * keeping it inside the displays. The constructor computes one rectangle enclosing the visual
 * bounds of every screen, and requestScreenInbound pushes the stage back into it on each drag step
 * and on release. Subclasses supply reset.
 */
package net.lanbeno.waiting.caller.util;

import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.stage.Screen;

import net.lanbeno.waiting.caller.M;

public abstract class ScreenInbound implements Initializable {

	private Rectangle2D screenBounds;
	private double      xOffset    = 0;
	private double      yOffset	   = 0;

	public ScreenInbound() {

		// スクリーンサイズ制限
		screenBounds = Screen.getPrimary().getVisualBounds();
		for (Screen screen : Screen.getScreens()) {
			Rectangle2D visualBounds = screen.getVisualBounds();
			// Screens spanning x 0–1920 and 1920–3840 merge into one box spanning 0–3840; any area
			// between or beside unequal screens is included too.
			if (!screenBounds.equals(visualBounds)) {
				// マルチディスプレイの場合は含まれる矩形を算出する(雑)
				double minX = Double.min(screenBounds.getMinX(), visualBounds.getMinX());
				double minY = Double.min(screenBounds.getMinY(), visualBounds.getMinY());
				double maxX = Double.max(screenBounds.getMaxX(), visualBounds.getMaxX());
				double maxY = Double.max(screenBounds.getMaxY(), visualBounds.getMaxY());
				screenBounds = new Rectangle2D(minX, minY, (maxX - minX), (maxY - minY));
			}
		}
	}

	public void setScreenInbound(Node draggingBase) {
		draggingBase.setOnMousePressed(e -> {
			// The press point is kept in scene coordinates, so dragging keeps the cursor at the
			// same spot inside the stage.
			xOffset = e.getSceneX();
			yOffset = e.getSceneY();
		});
		draggingBase.setOnMouseDragged(e -> {
			M.app.primaryStage.setX(e.getScreenX() - xOffset);
			M.app.primaryStage.setY(e.getScreenY() - yOffset);
			requestScreenInbound();
		});
		draggingBase.setOnMouseReleased(e -> requestScreenInbound());
	}

	public void requestScreenInbound() {
		// 画面外に出ないよう位置を補正
		if (M.app.primaryStage.getX() < screenBounds.getMinX()) {
			M.app.primaryStage.setX(screenBounds.getMinX());
		}
		if (M.app.primaryStage.getY() < screenBounds.getMinY()) {
			M.app.primaryStage.setY(screenBounds.getMinY());
		}
		if (M.app.primaryStage.getX() + M.app.primaryStage.getWidth() > screenBounds.getMaxX()) {
			M.app.primaryStage.setX(screenBounds.getMaxX() - M.app.primaryStage.getWidth());
		}
		if (M.app.primaryStage.getY() + M.app.primaryStage.getHeight() > screenBounds.getMaxY()) {
			M.app.primaryStage.setY(screenBounds.getMaxY() - M.app.primaryStage.getHeight());
		}
	}

	public abstract void reset();
}
