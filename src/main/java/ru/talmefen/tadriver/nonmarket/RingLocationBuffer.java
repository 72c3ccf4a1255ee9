/*
 * Holds up to a fixed number of timestamped locations in arrival order. For each adjacent pair i
 * (point i to point i+1) it keeps the bearing, distance, speed in m/s and acceleration, so those
 * arrays are one slot shorter. When the buffer is full, add drops the oldest point by shifting
 * everything left. It remembers the dropped point, time and speed so that the first pair's
 * acceleration still has a previous speed. remove shifts the arrays in the same way and recomputes
 * the pair that now spans the gap. Times are in milliseconds.
 */
package ru.talmefen.tadriver.nonmarket;

import android.location.Location;

//кольцевой буфер на лоакции
public class RingLocationBuffer
{
    private final Location buffer[];
    private final long[] times;
    private final double vectors[];//направление
    private final double speeds[];//скорости
    private final double distances[];//расстояния
    private final double accelerations[];//ускорения
    /**
     * Number of stored points; pair values are valid only for indexes 0 to _count-2.
     */
    private int _count;
    //запоминаем скорость, время и саму последнюю вытесненную точку
    private double lastOkSpeedDeleted;
    private long lastOkTimeDeleted;
    private Location lastOkPointDeleted;

    //создать буфер
    public RingLocationBuffer(int size)
    {
        // At least two points are needed so that the pair arrays get one slot.
        if(size < 2)
            throw new IllegalArgumentException("Размер буфера должен быть больше 2");
        buffer = new Location[size];
        times = new long[size];
        // Pair arrays hold one entry fewer than there are points.
        size--;
        vectors = new double[size];
        speeds = new double[size];
        distances = new double[size];
        accelerations = new double[size];
        lastOkSpeedDeleted = 0;
        lastOkTimeDeleted = 0;
        lastOkPointDeleted = null;

    }

    //добавить точку
    public void add(Location loc, long time)
    {
        // When full, the oldest point is dropped. The first pair's speed is saved before the shift
        // overwrites it.
        if(_count >= buffer.length)
        {
            lastOkSpeedDeleted = speeds[0];
            lastOkPointDeleted = buffer[0];
            lastOkTimeDeleted = times[0];

            for(int i = 1; i < _count; i++)
            {
                buffer[i-1] = buffer[i];
                times[i-1] = times[i];
            }
            // Moves pairs 1 to _count-2 down by one; the last slot is recomputed below for the new
            // point.
            for(int i = 1; i < _count-1; i++)
            {
                vectors[i-1] = vectors[i];
                distances[i-1] = distances[i];
                speeds[i-1] = speeds[i];
                accelerations[i-1] = accelerations[i];
            }
            buffer[_count-1] = loc;
            times[_count-1] = time;
        }
        else
        {
            _count++;
            buffer[_count-1] = loc;
            times[_count-1] = time;
            // A single point has no pair to compute.
            if(_count <= 1)
                return; //нечем обсчитывать
        }

        vectors[_count-2] = _getBearing(buffer[_count-2], buffer[_count-1]);
        distances[_count-2] = buffer[_count-1].distanceTo(buffer[_count-2]);
        // Milliseconds to seconds: for example, 50 m over 5000 ms gives 10 m/s.
        double timeInSeconds = ((double)(times[_count-1]-times[_count-2])) / 1000;
        // Equal timestamps give zero speed and acceleration instead of a division by zero.
        if(timeInSeconds == 0)
        {
            speeds[_count-2] = 0;
            accelerations[_count-2] = 0;
        }
        else
        {
            speeds[_count-2] = distances[_count-2] / timeInSeconds;
            // With only two points there is no earlier pair, so the speed remembered from the last
            // dropped point is used.
            if(2 == _count)
                accelerations[0] = (speeds[0] - lastOkSpeedDeleted) / timeInSeconds;
            else
                accelerations[_count-2] = (speeds[_count-2]-speeds[_count-3]) / timeInSeconds;
        }
    }

    //получить точку по номеру
    public Location get(int index)
    {
        if(index > _count-1 || index < 0)
            throw new IllegalArgumentException();
        return buffer[index];
    }

    //удалить точку с индексом
    public void remove(int index)
    {
        if(index > _count-1 || index < 0)
            throw new IllegalArgumentException();

        // Dropping the last point only shrinks the count; its pair slot falls outside the valid
        // range.
        if(index == (_count-1))
        {
            _count--;
            return;
        }

        System.arraycopy(times, index + 1, times, index, _count - 1 - index);
        System.arraycopy(buffer, index + 1, buffer, index, _count - 1 - index);
        //пересчитать вектор и скорость

        if(index == 0)
        {
            if(_count > 1)
            {
                if(null != lastOkPointDeleted)
                {
                    double distance = lastOkPointDeleted.distanceTo(buffer[0]);
                    lastOkSpeedDeleted = (distance / (double)(times[0]-lastOkTimeDeleted)) * 1000d;
                }
                System.arraycopy(vectors, 1, vectors, 0, vectors.length-1);
                System.arraycopy(distances, 1, distances, 0, distances.length-1);
                System.arraycopy(speeds, 1, speeds, 0, speeds.length-1);
            }
        }
        else
        {
            // Pair index-1 now joins the point before the removed one to the point after it, so it
            // is recomputed, and the later pairs move down one slot.
            vectors[index-1] = _getBearing(buffer[index-1], buffer[index]);
            distances[index-1] = buffer[index].distanceTo(buffer[index-1]);
            speeds[index-1] = distances[index-1] / ((double)(times[index]-times[index-1]) / 1000d);
            for(int i = index; i < _count-2; i++)
            {
                vectors[i] = vectors[i+1];
                distances[i] = distances[i+1];
                speeds[i] = speeds[i+1];
            }
        }
        //пересчитать ускорения (возможно слишком много для пересчета при удалении именно этой точки лишнего)
        accelerations[0] = ((1000d)*(speeds[0]-lastOkSpeedDeleted))/(double)(times[1]-times[0]);
        for(int i = 1; i < _count-2; i++)
        {
            accelerations[i] = ((1000d)*(speeds[i]-speeds[i-1]))/(double)(times[i+1]-times[i]);
        }
        _count--;
    }

    /**
     * Pair getters take indexes 0 to count()-2; index i describes the step from point i to point
     * i+1.
     */
    public double getBearing(int index)
    {
        if(index > _count-2 || index < 0)
            throw new IllegalArgumentException();
        return vectors[index];
    }

    public double getSpeed(int index)
    {
        if(index > _count-2 || index < 0)
            throw new IllegalArgumentException();
        return speeds[index];
    }

    public long getTime(int index)
    {
        if(index > _count-1 || index < 0)
            throw new IllegalArgumentException();
        return times[index];
    }

    public double getDistance(int index)
    {
        if(index > _count-2 || index < 0)
            throw new IllegalArgumentException();
        return distances[index];
    }

    public double getAcceleration(int index)
    {
        if(index > _count-2 || index < 0)
            throw new IllegalArgumentException();
        return accelerations[index];
    }

    public int count()
    {
        return _count;
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north. Adding 360 and taking the
     * remainder maps the atan2 range of -180 to 180 into 0 to 360, so heading west gives 270.
     */
    private double _getBearing(Location loc1, Location loc2)
    {
        double toLatRad = (Math.PI * loc2.getLatitude())/180;
        double fromLatRad = (Math.PI * loc1.getLatitude())/180;
        double theta = (Math.PI * loc2.getLongitude())/180 - (Math.PI * loc1.getLongitude())/180;
        double bearing = Math.atan2(Math.sin(theta) * Math.cos(toLatRad), Math.cos(fromLatRad) * Math.sin(toLatRad) - Math.sin(fromLatRad) * Math.cos(toLatRad) * Math.cos(theta));
        bearing = (bearing * 180 / Math.PI + 360) % 360;
        return bearing;
    }

    /**
     * Returns true when another lies strictly more than 90 degrees from base. For base 0, max is
     * 90 and min is 270, so 180 is opposite. Exactly 90 degrees away counts as not opposite.
     */
    static boolean isOppositeBearing(double base, double another)
    {
        //определяем, лежит ли вектор вне полуплоскости ±90° от базового направления
        double max = (base + 90)%360;
        double min = (base - 90 + 360)%360;

        // For these bases the ±90 window wraps past 0, so the opposite directions form the single
        // interval between max and min. Otherwise they lie outside [min, max].
        if(((base < 90)||(base >= 270)) )
        {
            if(((another > max)&&(another < min)))
                return true;
        }
        else
        {

            if((another > max)||(another < min) )
                return true;
        }
        return false;
    }
}
