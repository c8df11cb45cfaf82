/*
 * Names the type of each message; Java serialization sends an enum constant by its name, so
 * renaming a constant changes what the other end reads, while reordering does not.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

/**
 * One constant per message class.
 */
public enum MessageType {
  JSNewObject,
  /**
   * Used by OnInvokeJSJavaMessage.
   */
  OnInvokeJSJavaEvent,
  OnRequestJSProperty,
  OnUpdateJSProperty,
  FrameAttach,
  FrameFocus,
  FrameMoved,
  FrameSetBounds,
  HidePopups,
  NotifyDisplayChanged,
  SetDragDropEnabled,
  OnFocused,
  OnTakeFocus,
  OnHandleMouseEvent,
  OnHandleKeyEvent,
  OnHandleGestureEvent,
  OnKeyEvent,
  Focus,
  Unfocus,
  SetBounds,
  ForwardMouse,
  ForwardMouseWheel,
  ForwardKeyboard,
  OnPaint,
  OnCursorChange,
  OnTooltipChange,
  OnShowPopupWidget,
  OnGetParentForWindowlessPlugin,
  OnRenderViewCreated,
  OnRenderViewGone,
  OnStartDragging,
  ForwardDrag,
  DragSourceEnded
}
