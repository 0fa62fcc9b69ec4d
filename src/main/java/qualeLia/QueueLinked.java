/*
 * Singly linked FIFO of Objects built from QueueNode, with no synchronisation. enqueue appends at
 * rear, dequeue removes from front, and dequeue returns null when the queue is empty.
 */
package qualeLia;

public class QueueLinked
{
    QueueNode rear;
    QueueNode front;
    public QueueLinked()
    {
        rear = null; front = null;
    }

    //尾端入队，从头部出队
    public void enqueue(Object x)
    {
        // front and rear are both null only when the queue is empty; the first node then becomes
        // both ends.
        if(rear == null && front == null)
        {
            rear = new QueueNode(x);    front = rear;
        }
        else
        {
            QueueNode newnode = new QueueNode(x);
            rear.next = newnode;
            rear = rear.next;
        }
    }

    public Object dequeue()
    {
        if(front == null)
        {
            return (null);
        }
        else if(front == rear && rear != null)
        {
            //只有一个节点
            Object x = front.data;
            rear = null;    front = null;
            return (x);
        }
        else
        {
            // With two or more nodes only front moves; rear stays on the last node.
            Object x = front.data;
            front = front.next;
            return (x);
        }
    }
}
