/*
 * Node for QueueLinked that holds one element and a link to the next node; a null next marks the
 * end of the chain.
 */
package qualeLia;

/**
 * 内部表示类
 */
class QueueNode
{
    public QueueNode()
    {
        this(null,null);
    }

    public QueueNode(Object o)
    {
        this(o,null);
    }

    public QueueNode(Object theData,QueueNode n)
    {
        data = theData;
        next = n;
    }

    Object data;  //存储数据
    QueueNode next; //下一个节点
}
