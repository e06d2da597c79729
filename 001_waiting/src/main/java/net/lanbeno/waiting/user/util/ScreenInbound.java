/*
 * Base for FXML controllers whose window is dragged by a node and kept inside the area covered by
 * all screens. The constructor computes that area once. setScreenInbound moves M.app.primaryStage
 * by the offset recorded on press, and requestScreenInbound pulls the stage back inside after each
 * drag step and on release.
 */
package net.lanbeno.waiting.user.util;

import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.stage.Screen;

import net.lanbeno.waiting.user.M;

/**
 * ScreenInbound
 * <p>
 * 스크린 내에 창이 있도록 유지하고 드래그 이동을 보정.
 */
public abstract class ScreenInbound implements Initializable {

  /**
   * The smallest rectangle covering every screen's visual bounds, so gaps between monitors count
   * as inside.
   */
  private Rectangle2D screenBounds;
  private double xOffset = 0;
  private double yOffset = 0;

  public ScreenInbound() {
    screenBounds = Screen.getPrimary().getVisualBounds();
    // For example, screens starting at x 0 and 1920, each 1920 wide, give minX 0 and maxX 3840.
    for (Screen s : Screen.getScreens()) {
      Rectangle2D r = s.getVisualBounds();
      if (!screenBounds.equals(r)) {
        double x1 = Double.min(screenBounds.getMinX(), r.getMinX());
        double y1 = Double.min(screenBounds.getMinY(), r.getMinY());
        double x2 = Double.max(screenBounds.getMaxX(), r.getMaxX());
        double y2 = Double.max(screenBounds.getMaxY(), r.getMaxY());
        screenBounds = new Rectangle2D(x1, y1, x2 - x1, y2 - y1);
      }
    }
  }

  public void setScreenInbound(Node node) {
    node.setOnMousePressed(event -> {
      // The press point in scene coordinates is subtracted on drag, so that point stays under the
      // pointer.
      xOffset = event.getSceneX();
      yOffset = event.getSceneY();
    });
    node.setOnMouseDragged(event -> {
      M.app.primaryStage.setX(event.getScreenX() - xOffset);
      M.app.primaryStage.setY(event.getScreenY() - yOffset);
      requestScreenInbound();
    });
    node.setOnMouseReleased(event -> requestScreenInbound());
  }

  /**
   * Left and top are clamped before right and bottom, so a window larger than the area ends up
   * flush with the right or bottom edge.
   */
  public void requestScreenInbound() {
    if (M.app.primaryStage.getX() < screenBounds.getMinX())
      M.app.primaryStage.setX(screenBounds.getMinX());
    if (M.app.primaryStage.getY() < screenBounds.getMinY())
      M.app.primaryStage.setY(screenBounds.getMinY());
    // For example, maxX 1920, width 800 and x 1500 move the window to x 1120.
    if (M.app.primaryStage.getX() + M.app.primaryStage.getWidth() > screenBounds.getMaxX())
      M.app.primaryStage.setX(screenBounds.getMaxX() - M.app.primaryStage.getWidth());
    if (M.app.primaryStage.getY() + M.app.primaryStage.getHeight() > screenBounds.getMaxY())
      M.app.primaryStage.setY(screenBounds.getMaxY() - M.app.primaryStage.getHeight());
  }

  public abstract void reset();
}
