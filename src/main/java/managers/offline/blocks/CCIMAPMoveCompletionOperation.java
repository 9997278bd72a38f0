package managers.offline.blocks;

@FunctionalInterface
public interface CCIMAPMoveCompletionOperation {
    void call();
}
