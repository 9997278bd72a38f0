// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-core): the model options a task is made with.
package com.google.mediapipe.tasks.core;

public abstract class BaseOptions {
}
